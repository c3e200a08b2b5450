// Stand-in for the host platform's session: the log of one run, every form's lines in the order they happen.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session current = new Session();
    private final List<String> log = new ArrayList<>();
    private boolean echo;

    public static Session current() {
        return current;
    }

    public static Session reset(boolean echo) {
        current = new Session();
        current.echo = echo;
        return current;
    }

    public void log(String line) {
        log.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public List<String> getLog() {
        return log;
    }
}
