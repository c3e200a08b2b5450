// Stand-in for the host platform's OperateErrorInfo: one error of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    private kd.bos.entity.validate.ErrorLevel level;

    public kd.bos.entity.validate.ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(kd.bos.entity.validate.ErrorLevel level) {
        this.level = level;
    }
}
