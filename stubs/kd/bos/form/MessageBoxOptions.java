// Stand-in for the Kingdee BOS platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
