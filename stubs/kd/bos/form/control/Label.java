// Stand-in for the Kingdee BOS platform: a label; its text goes to the view.
package kd.bos.form.control;

import java.util.Collections;

import kd.bos.form.IFormView;

public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        getView().updateControlMetadata(getKey(), Collections.singletonMap("text", text));
    }
}
