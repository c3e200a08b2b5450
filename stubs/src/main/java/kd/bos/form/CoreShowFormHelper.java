// Stand-in for the host platform's CoreShowFormHelper: builds the parameter of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {
    /** Single or multiple pick is the client's business (see ListShowParameter), so it is not kept. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        return p;
    }
}
