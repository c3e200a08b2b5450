package kd.fi.pa.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * @Description: the application's configured parameters, read from pa-customparam.properties
 */
public class PACustomParamHelper {

    private static final Properties PARAMS = new Properties();

    static {
        try (InputStream in = PACustomParamHelper.class.getResourceAsStream("/pa-customparam.properties")) {
            PARAMS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return how many organizations a data-fetch node may fetch for
     */
    public static int getSyncDataOrgSize() {
        return Integer.parseInt(PARAMS.getProperty("syncDataOrgSize"));
    }

    /**
     * @return how many organizations a rule node may run for
     */
    public static int getRuleExecOrgCountLimit() {
        return Integer.parseInt(PARAMS.getProperty("ruleExecOrgCountLimit"));
    }
}
