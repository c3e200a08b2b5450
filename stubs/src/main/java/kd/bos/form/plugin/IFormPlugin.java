// Stand-in for the host platform's IFormPlugin: a plugin of a form.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);
}
