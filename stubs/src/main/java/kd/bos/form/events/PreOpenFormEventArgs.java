// Stand-in for the host platform's PreOpenFormEventArgs: a form about to open, its show parameter the source.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
