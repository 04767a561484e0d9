// Stands in for the platform's form show parameter: the form id and the custom params it was opened with.
package kd.bos.form;

import java.util.Map;

public class FormShowParameter {

    private final String formId;
    private final Map<String, Object> customParams;

    public FormShowParameter(String formId, Map<String, Object> customParams) {
        this.formId = formId;
        this.customParams = customParams;
    }

    public String getFormId() {
        return formId;
    }

    public Object getCustomParam(String name) {
        return customParams.get(name);
    }
}
