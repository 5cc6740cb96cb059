package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * kind 0 reports an avatar failure, 1 an image generation failure, and any other value a save
 * failure.
 */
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
        V2PreviewActivity owner = activity;
        Exception failure = error;
        owner.showToast("头像更新失败：" + V2PreviewActivity.errorMessageOf(failure));
        break;
      case 1:
        owner = activity;
        failure = error;
        owner.cancelled2 = false;
        // The page goes back to input only if it is still on the progress page, so a user who
        // moved on stays put.
        if ("image_progress".equals(owner.currentPage)) {
          owner.currentPage = "image_input";
          owner.rebuildPage();
        }
        owner.showToast("图片生成失败：" + V2PreviewActivity.errorMessageOf(failure));
        break;
      default:
        owner = activity;
        failure = error;
        owner.showToast("保存失败：" + V2PreviewActivity.errorMessageOf(failure));
    }
  }
}
