package kd.fi.pa.formplugin;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PAUploadResShowFormPlugin extends AbstractFormPlugin {
    public static void openForm(AbstractFormPlugin owner, String tipMessage, List<String> errors, CloseCallBack closeCallBack) {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }
}
