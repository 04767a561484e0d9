// Stands in for the platform's assistant action on a form page.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {

    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
