// Stand-in for the host platform's BaseDataCommonService: the control units of base data; here every organization is its own.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class BaseDataCommonService {
    /** The control unit of each organization, once each: the organization itself here. */
    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entity, List<Long> orgIds) {
        return new ArrayList<>(new LinkedHashSet<>(orgIds));
    }
}
