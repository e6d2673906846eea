// Stand-in for the Kingdee BOS platform: the ways a form is shown.
package kd.bos.form;

public enum ShowType {
    Floating
}
