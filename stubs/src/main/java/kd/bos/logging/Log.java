// Stand-in for the host platform's Log: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Throwable t) {
        System.err.println("[" + level + "] " + name + ": " + msg);
        if (t != null) {
            t.printStackTrace(System.err);
        }
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t.getMessage()), t);
    }
}
