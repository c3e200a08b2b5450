package kd.fi.pa.formplugin.excel;

public class ExcelImportProxyFactory {
    public static void register(String key, Class<? extends ExcelImportProxy> proxyClass) {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }
}
