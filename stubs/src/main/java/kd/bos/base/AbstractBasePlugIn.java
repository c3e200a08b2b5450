// Stand-in for the host platform's AbstractBasePlugIn: the plugin of a base data form.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
