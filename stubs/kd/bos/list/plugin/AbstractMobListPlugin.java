// Stand-in for the Kingdee BOS platform: the base of mobile list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractMobListPlugin extends AbstractFormPlugin {
}
