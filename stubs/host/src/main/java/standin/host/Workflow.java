/* Stand-in for the host platform: processes and their activities over the JSON state (see Store). */
package standin.host;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Workflow implements ActivityService {

    static final String OPEN = "open";

    @Autowired
    private Store store;

    @Override
    public List<Activity> findOpenActivities(String processDefId, String activityDefId) {
        return store.all("processes", Store.Proc.class).stream().filter(p -> p.processDefId.equals(processDefId))
                .flatMap(p -> p.activities.stream()
                        .filter(a -> OPEN.equals(a.state) && a.activityDefId.equals(activityDefId))
                        .map(a -> new Activity(p.id, a.id)))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> getVariables(String processId, String activityId) {
        Map<String, Object> values = new LinkedHashMap<>();
        store.process(processId).variables.forEach((name, v) -> values.put(name, value(v)));
        return values;
    }

    @Override
    public void setVariables(String processId, String activityId, Map<String, Object> values) {
        Store.Proc process = store.process(processId);
        values.forEach((name, value) -> {
            Store.Var v = process.variables.get(name);
            if (v != null) {
                v.value = Types.valueOf(v.type).convert(value);
            }
        });
        store.save(process);
    }

    @Override
    public void accept(String processId, String activityId, String actionId) throws ActivityAlreadyCompletedException {
        Store.Proc process = store.process(processId);
        Store.Act activity = process.activities.stream().filter(a -> a.id.equals(activityId)).findFirst().orElseThrow();
        if (!OPEN.equals(activity.state)) {
            throw new ActivityAlreadyCompletedException("Activity " + activityId + " is already completed");
        }
        activity.state = "closed";
        activity.action = actionId;
        store.save(process);
    }

    /** A variable's value in its type's Java form. */
    static Object value(Store.Var v) {
        return Types.valueOf(v.type).convert(v.value);
    }
}
