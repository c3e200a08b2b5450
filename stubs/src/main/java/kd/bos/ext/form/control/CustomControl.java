// Stand-in for the host platform's CustomControl: a page component; data sent to it is a line of the log, as JSON.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        log("setData " + key + " " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.IgnoreErrorGetter));
    }

    public Object getData() {
        return data;
    }
}
