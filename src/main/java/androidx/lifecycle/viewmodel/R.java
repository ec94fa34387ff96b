package androidx.lifecycle.viewmodel;

/** @noinspection ALL*/ 
public final class R {
  public static final class id {
    /**
     * Compile-time constant, so users inline the value and must be recompiled if it changes.
     */
    public static final int view_tree_view_model_store_owner = 2131165374;
  }
}
