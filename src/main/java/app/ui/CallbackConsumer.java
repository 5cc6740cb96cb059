/*
 * Routes one Consumer callback by kind: kind 0 posts the received Runnable on the target
 * activity's main handler, and other kinds turn a selected label into a category code.
 */
package app.ui;

import cn.brarolix.app.v2.V2GoldActivity;

import java.util.function.Consumer;

public final class CallbackConsumer implements Consumer<Object> {
    public final int kind;
    public final Object target;

    public CallbackConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0 -> {
                Runnable action = (Runnable) value;
                ((V2GoldActivity) target).mainHandler.post(action);
            }
            default -> {
                String selection = (String) value;
                String[] categories = (String[]) target;
                // Writes the code into slot 0 of the caller's array. Unmatched labels become
                // "problem", and a null selection throws NullPointerException from the string
                // switch.
                categories[0] = switch (selection) {
                    case "课程问题" -> "course";
                    case "产品建议" -> "suggestion";
                    case "其他" -> "other";
                    default -> "problem";
                };
            }
        }
    }
}
