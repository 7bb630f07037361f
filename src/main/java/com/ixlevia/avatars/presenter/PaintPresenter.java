/*
 * Connects a paint screen to a MediaSessionManager. onCreate opens the session from saved state,
 * or from the launch intent's extras when there is none, and loads the sorted brushes into the
 * view. Session task callbacks toggle the view's progress indicator, and onSessionFinished tells
 * the view painting is done. Applied paint is wrapped in a single-operation template and applied,
 * then the session is finished. The pause, release, destroy, resume, startup and save-state hooks
 * do nothing.
 */
package com.ixlevia.avatars.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.avatars.media.MediaSessionManager;
import com.ixlevia.avatars.mvp.paint.PaintContract;
import com.ixlevia.avatars.mvp.paint.PaintView;
import com.ixlevia.photostudio.paint.BrushLibrary;
import com.ixlevia.photostudio.paint.data.PaintCookies;

final class PaintPresenter implements PaintContract, MediaSessionManager.MediaCallback {
  final Context context;
  final PaintView view;

  /**
   * Null until onCreate, and applyCookies dereferences it, so onPaintApplied must not arrive
   * before onCreate.
   */
  private MediaSessionManager mediaSession;

  PaintPresenter(Context context, PaintView view) {
    this.context = context;
    this.view = view;
  }

  @Override
  public void onPause() {
    // ignore
  }

  @Override
  public void onRelease() {
    // ignore
  }

  @Override
  public void onDestroy() {
    // ignore
  }

  @Override
  public void onCreate(Intent intent, Bundle state) {
    mediaSession = new MediaSessionManager(context, this, state == null ? intent.getExtras() : state);
    view.setBrushes(BrushLibrary.getInstance().getSortedBrushes());
  }

  @Override
  public void onTaskStarted() {
    view.showPaintProgress();
  }

  @Override
  public void onTaskFinished() {
    view.hidePaintProgress();
  }

  @Override
  public void onTaskCancelled() {
    // ignore
  }

  @Override
  public boolean isViewActive() {
    return view.isPaintActive();
  }

  @Override
  public void onSessionStarted() {
    // ignore
  }

  @Override
  public void onSessionStopped() {
    // ignore
  }

  @Override
  public void onSessionFinished() {
    view.onPaintFinished();
  }

  @Override
  public void onStartup() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPhotoSaved(PhotoPath path) {
    view.showPhoto(path);
  }

  @Override
  public void onPaintApplied(PaintCookies cookies) {
    applyCookies(cookies);
  }

  /**
   * A null cookies value skips the template but still finishes the session, so the session ends
   * whether or not paint data arrived.
   */
  private void applyCookies(PaintCookies cookies) {
    if (cookies != null) {
      AvatarTemplate template = new AvatarTemplate.Builder().addOperation(
          new Operation(28, cookies)).build();
      mediaSession.applyTemplate(template);
    }
    mediaSession.finish();
  }

  @Override
  public void saveState(Bundle outState) {
    // ignore
  }
}
