// Stands in for the platform's form view.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    Object getControl(String key);
}
