// Stand-in for the host platform's AbstractListPlugin: the plugin of a list form.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
