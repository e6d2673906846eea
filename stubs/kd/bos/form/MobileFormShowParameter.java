// Stand-in for the Kingdee BOS platform: how a mobile form is to be shown.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
