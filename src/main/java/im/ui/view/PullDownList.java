/*
 * RecyclerView that turns vertical finger movement into calls on a single DragListener, passing
 * the first and last visible adapter positions. It also skips programmatic scrolls while a chat
 * activity's long-click popup is showing. onTouchEvent lets RecyclerView handle each event first,
 * stores the Y of ACTION_DOWN, and on each later move or up compares the current Y with it through
 * handleDrag. The stored Y only changes on ACTION_DOWN, so once a drag passes the threshold, every
 * further move event fires the callback again.
 */
package im.ui.view;

import ak.im.ui.activity.BaseChatActivity;
import ak.im.utils.DensityUtil;
import ak.im.utils.Log;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PullDownList extends RecyclerView {
    private static final String TAG = "PullDownList";
    /**
     * Both callbacks receive the positions from getFirstVisiblePosition and
     * getLastVisiblePosition. downDrag means the finger moved down the screen and upDrag means it
     * moved up.
     */
    public interface DragListener {
        public void downDrag(int first, int last);

        public void upDrag(int first, int last);
    }
    private Context context;
    private BaseChatActivity chatActivity=null;

    public PullDownList(Context context) {
        super(context);
        init(context);
    }

    public PullDownList(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public PullDownList(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setLongClickable(true);
        setClickable(true);
        setFocusable(true);
    }

    private boolean dragged = false;

    private int downX = 0;
    private int downY = 0;

    /**
     * Ten density-independent pixels, converted to pixels once when the view is constructed; on a
     * 3x screen this is 30 px.
     */
    private float dragThreshold = DensityUtil.dip2px(10.0F);

    /**
     * Measures against lastY from ACTION_DOWN. For example, lastY 100 and currentY 140 on a 3x
     * screen give 40 > 30, so downDrag is called, while a 20 px move in either direction calls
     * nothing.
     */
    private void handleDrag(float currentY) {
        if (listener == null) {
            Log.w("PullDownList", "listener is null do not continue");
            return;
        }
        float value = currentY - lastY;
        if (value > dragThreshold) {
            listener.downDrag(getFirstVisiblePosition(), getLastVisiblePosition());
        } else if (value < -dragThreshold) {
            listener.upDrag(getFirstVisiblePosition(), getLastVisiblePosition());
        }
    }

    //定义成员变量，保存上次Touch事件的Y值;
    private float lastY = 0;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down and move events update the drag state; every other action goes straight to
        // RecyclerView.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return super.dispatchTouchEvent(event);
        }

        if (!dragged) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int movabsex = Math.abs(downX - x);
            int movabsey = Math.abs(y - downY);
            // Either axis counts, so a mostly horizontal 13 px move also sets dragged.
            if (movabsex > 12 || movabsey > 12) {
                dragged = true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public int getFirstVisiblePosition() {
        // Assumes a LinearLayoutManager, and any other manager type makes this cast throw. With no
        // layout manager the method returns 0, and an empty list yields RecyclerView.NO_POSITION
        // from the manager.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        if (linearLayoutManager == null) return 0;
        int ret = linearLayoutManager.findFirstVisibleItemPosition();
        return ret;
    }

    public int getLastVisiblePosition() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        if (linearLayoutManager == null) return 0;
        int ret = linearLayoutManager.findLastVisibleItemPosition();

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // RecyclerView processes the event before any listener logic, and its result is returned
        // unchanged so normal scrolling keeps working.
        boolean n = super.onTouchEvent(event);
        if (listener == null) {
            Log.i(TAG, "null" + n + " onTouchEvent " + event);
            return n;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.setPressed(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = event.getY();
                handleDrag(currentY);
                break;
            case MotionEvent.ACTION_UP:
                currentY = event.getY();
                handleDrag(currentY);
            default:
        }
        return n;
    }

    public void setBaseChatActivity(BaseChatActivity act){
        chatActivity=act;
    }

    private DragListener listener = null;

    /**
     * Only the first non-null listener is kept and later calls are ignored, so a listener cannot
     * be replaced or cleared here.
     */
    public void setOnPDListen(DragListener listener) {
        if (this.listener == null)
            this.listener = listener;
    }
    /**
     * scrollType 0 animates to position, 1 jumps to it, and 2 scrolls by dx and dy and ignores
     * position; any other value does nothing.
     */
    public void smoothScroll(int position, int dx, int dy, int scrollType){

        if (chatActivity!=null){
            chatActivity.getLongClickPopupWindow();
            if (chatActivity.isLongClickPopupShowing())
                return;
        }

        switch (scrollType){
            case 0:
                smoothScrollToPosition(position);
                break;
            case 1:
                scrollToPosition(position);
                break;
            case 2:
                smoothScrollBy(dx, dy);
                break;
        }

    }
}
