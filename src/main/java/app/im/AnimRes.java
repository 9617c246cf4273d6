package app.im;

/**
 * The R.anim values that the code reads under this name.
 */
public final class AnimRes {
    private AnimRes() {
    }

    public static final int abkey_loading_animation = R.anim.abkey_loading_animation;
    public static final int right_enter_anim = R.anim.right_enter_anim;
    public static final int right_exit_anim = R.anim.right_exit_anim;
}
