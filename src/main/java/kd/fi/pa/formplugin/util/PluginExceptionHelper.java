package kd.fi.pa.formplugin.util;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: how a form plugin hands on an exception: as a tip on the form, or as a business error
 */
public class PluginExceptionHelper {

    private static final Log log = LogFactory.getLog(PluginExceptionHelper.class);

    public static void showExceptionTip(Exception e, IFormView view) {
        log.error(e);
        view.showTipNotification(message(e));
    }

    public static void throwKDBizException(Exception e) {
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        }
        log.error(e);
        throw new KDBizException(message(e));
    }

    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }
}
