package com.inet.docx.view.drawing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data container for picture fills.
 */
public class PictureFillData {

  private final String referenceID;

  private final TileData tileData;

  /**
   * Constructor
   * 
   * @param referenceID the id of the referenced image <br>
   * @param tileData Can be {@code null}. If it is not set than a stretch must be executed.
   */
  public PictureFillData( @Nonnull String referenceID, @Nullable TileData tileData) {
    // @Nonnull is not checked here; a null id is stored as given.
    this.referenceID = referenceID;
    this.tileData = tileData;
  }

  /**
   * returns the id of the referenced image .
   *
   * @return the id of the referenced image .
   */
  @Nonnull
  public String getReferenceID() {
    return referenceID;
  }

  /**
   * returns Information required for tiling can be {@code null}. If null is returned then the fill mode is stretch.
   * 
   * @return Returns Information required for tiling can be {@code null}. If null is returned then the fill mode is
   *         stretch.
   */
  @Nullable
  public TileData getTileData() {
    return tileData;
  }

  /**
   * Immutable data class to store unencoded tile information.
   */
  public static class TileData {

    private final double tx;

    private final double ty;

    private final double sx;

    private final double sy;

    /**
     * The values are stored unchanged, with no range check. Zero or negative values pass through.
     */
    public TileData( double tx, double ty, double sx, double sy) {
      this.tx = tx;
      this.ty = ty;
      this.sx = sx;
      this.sy = sy;
    }

    public double getTx() {
      return tx;
    }

    public double getTy() {
      return ty;
    }

    public double getSx() {
      return sx;
    }

    public double getSy() {
      return sy;
    }
  }
}
