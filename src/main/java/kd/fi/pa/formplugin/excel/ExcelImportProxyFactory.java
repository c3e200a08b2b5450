package kd.fi.pa.formplugin.excel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * The proxies the Excel import dialog may work for, by key: a form registers its proxy before it
 * opens the dialog with that key ("proxykey"), and the dialog creates the proxy from it.
 */
public class ExcelImportProxyFactory {

    private static final Map<String, Class<? extends ExcelImportProxy>> PROXIES = new ConcurrentHashMap<>();

    private ExcelImportProxyFactory() {
    }

    public static void register(String key, Class<? extends ExcelImportProxy> proxyClass) {
        PROXIES.put(key, proxyClass);
    }

    public static ExcelImportProxy getProxy(String key) {
        Class<? extends ExcelImportProxy> proxyClass = PROXIES.get(key);
        if (proxyClass == null) {
            throw new KDBizException("no Excel import proxy registered as " + key);
        }
        try {
            return proxyClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
