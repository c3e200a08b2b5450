/*
 * Removes every row of the "relationentryentity" entry whose "relationid" equals the requested
 * relation, then refreshes that entry on the view. A blank relationId fails in checkParam before
 * the base check, and the action is registered under DELETE_RELATION.
 */
package kd.fi.pa.util.arrangement.event;

import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.arrangement.param.backend.RelationEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * @Description: delete relation
 */
public class DeleteRelationEventAction extends EventAction<RelationEventParam> {

    public DeleteRelationEventAction() {
        super(TaskNodeActionEnum.DELETE_RELATION);
    }

    @Override
    ActionEventResult checkParam(RelationEventParam param) {
        String relationId = param.getRelationId();
        if (StringUtils.isBlank(relationId)) {
            return ActionEventResult.fail("[DeleteRelationEventAction#checkParam] : relationId is not allow empty...");
        }
        return super.checkParam(param);
    }

    /**
     * @param view form view
     * @param param parameter key is relationId
     * @return operation result
     */
    @Override
    ActionEventResult execute(IFormView view, RelationEventParam param) {
        IDataModel model = view.getModel();
        DynamicObjectCollection relationEntryEntity = model.getEntryEntity("relationentryentity");
        // Only an empty entry reports the relation as missing; if rows exist but none match,
        // nothing is deleted and success is still returned.
        if (CollectionUtils.isEmpty(relationEntryEntity)) {
            return ActionEventResult.fail("relationId is not exist...");
        }
        model.beginInit();
        // Indexes are gathered before any deletion, so removing one row cannot shift the positions
        // of later matches. For example, matches at rows 0 and 2 are deleted together as [0, 2].
        int[] rows = IntStream.range(0, relationEntryEntity.size())
                .filter(i -> param.getRelationId().equals(relationEntryEntity.get(i).getString("relationid")))
                .toArray();
        if (rows.length > 0) {
            model.deleteEntryRows("relationentryentity", rows);
        }
        model.endInit();
        // The entry is redrawn only after endInit, so the view reflects the model with the rows
        // removed.
        view.updateView("relationentryentity");
        return ActionEventResult.success(null);
    }
}
