// Stands in for the platform's report form plug-in: bound to its view, its model is the form's entity.
package kd.bos.report.plugin;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public abstract class AbstractReportFormPlugin {

    private IFormView view;

    /** The host binds the plug-in to the view it opened. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return () -> EntityMetadataCache.getDataEntityType(view.getFormShowParameter().getFormId());
    }
}
