/*
 * Receives a selected option label and stores it in the preview activity's settings. Mode 0 sets
 * the generation mode, mode 1 the resolution, and any other mode the quality.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

public final class ModeSelectConsumer implements Consumer {
    public final int mode;

    public final V2PreviewActivity activity;

    public ModeSelectConsumer(V2PreviewActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void accept(Object value) {
                        // The value is cast to String, so a value of any other type throws
                        // ClassCastException.
                        final String text = (String) value;
                        switch (mode) {
                            case 0: {
                                // Any label other than the two reference labels, null included,
                                // maps to text_to_image. This branch is the only one that rebuilds
                                // the page.
                                activity.generationMode = "参考生图".equals(text)
                                        ? "style_reference"
                                        : "参考图改造".equals(text) ? "image_edit" : "text_to_image";
                                activity.rebuildPage();
                                break;
                            }
                            case 1: {
                                activity.resolution = text;
                                break;
                            }
                            default: {
                                activity.quality = text;
                                break;
                            }
                        }
                    
    }
}
