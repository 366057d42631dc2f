/*
 * Caches images and string layouters for one document under string keys until close releases them.
 * Every method synchronizes on the instance, so both maps can be used from several threads.
 */
package com.inet.docx.document;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.paragraph.StringLayouter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Document-owned renderer resources: images and string layouters, released on close.
 */
final class DocumentRenderResources implements AutoCloseable {

  private final Map<String, SerializableImage> images = new HashMap<>();

  private final Map<String, StringLayouter> layouters = new HashMap<>();

  synchronized void putImage(@Nonnull String referenceId, @Nonnull SerializableImage image) {
    images.put(referenceId, image);
  }

  synchronized boolean hasImage(@Nonnull String referenceId) {
    return images.containsKey(referenceId);
  }

  @Nullable
  synchronized SerializableImage getImage(@Nonnull String referenceId) {
    return images.get(referenceId);
  }

  /**
   * The factory runs inside the lock, so concurrent callers with the same key wait and then share
   * the first layouter instead of each creating one.
   */
  synchronized StringLayouter getLayouter(@Nonnull String key, @Nonnull Supplier<StringLayouter> factory) {
    StringLayouter layouter = layouters.get(key);
    if (layouter == null) {
      layouter = factory.get();
      layouters.put(key, layouter);
    }
    return layouter;
  }

  @Override
  public synchronized void close() {
    for (StringLayouter layouter : layouters.values()) {
      layouter.close();
    }
    layouters.clear();
    images.clear();
  }
}
