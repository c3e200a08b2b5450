// Stand-in for the host platform's CoreShowFormHelper: builds the parameter of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        return p;
    }
}
