/*
 * Holds a tools activity together with a title field and a content field so they can be passed as
 * one object; it has no behaviour of its own.
 */
package app.core;

import android.widget.EditText;

import cn.brarolix.app.BusinessToolsActivity;

public final class ToolsInputs {
public final BusinessToolsActivity activity; public final EditText titleInput;public final EditText contentInput;
public ToolsInputs(BusinessToolsActivity activity, EditText title, EditText content) {this.activity=activity; this.titleInput=title;this.contentInput=content; }
}
