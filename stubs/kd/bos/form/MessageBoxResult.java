// Stand-in for the Kingdee BOS platform: the button the user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
