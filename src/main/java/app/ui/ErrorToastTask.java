/*
 * Runnable that reports a failure on the activity as a toast chosen by kind. Kind 1 also ends
 * image generation and, if the progress page is showing, returns to the input page before the
 * toast.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class ErrorToastTask implements Runnable {
  public final int kind;
  public final V2PreviewActivity activity;
  public final Exception error;

  public ErrorToastTask(V2PreviewActivity owner, Exception failure, int marker) {
    kind = marker;
    activity = owner;
    error = failure;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        activity.showToast("头像更新失败：" + V2PreviewActivity.errorMessageOf(error));
        break;
      case 1:
        // Clearing the flag first means the page rebuilt just below already sees generation as
        // ended.
        activity.imageGenerating = false;
        if ("image_progress".equals(activity.currentPage)) {
          activity.currentPage = "image_input";
          activity.rebuildPage();
        }
        activity.showToast("图片生成失败：" + V2PreviewActivity.errorMessageOf(error));
        break;
      default:
        activity.showToast("保存失败：" + V2PreviewActivity.errorMessageOf(error));
    }
  }
}
