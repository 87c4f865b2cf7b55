/*
 * Base for fragments shown as pages with an icon, a title and a badge count; subclasses supply the
 * resources and call setBadge, which notifies the single registered listener only when the value
 * actually changes. mContext follows the attach lifecycle and is null while the fragment is
 * detached, so code running after an asynchronous callback has to check it.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class PageFragment extends Fragment {

    /**
     * 目前附加的 Context，分離後為 null。
     */
    protected Context mContext;

    /**
     * 圖示資源。
     */
    public abstract int getIcon();

    /**
     * 標題資源。
     */
    public abstract int getTitle();

    /**
     * 重新整理標題。
     */
    public abstract void refreshTitle();

    /**
     * 徽章數字。
     */
    private int _badge = 0;
    private OnBadgeChangedListener _badgeChangedListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    /**
     * 取得徽章數字。
     */
    public int getBadge() {
        return _badge;
    }

    protected void setBadge(int badge) {
        // Equal values return early: starting from 0, calling setBadge(3) twice notifies once, and
        // setBadge(0) notifies no one.
        if (badge != _badge) {
            _badge = badge;
            if (_badgeChangedListener != null)
                _badgeChangedListener.badgeChanged(this, badge);
        }
    }

    /**
     * 設定徽章數字改變時的觸發。
     */
    public void setOnBadgeChangedListener(OnBadgeChangedListener listener) {
        // Replaces any earlier listener; passing null stops notifications.
        _badgeChangedListener = listener;
    }

    public static interface OnBadgeChangedListener {

        /**
         * 徽章數字改變時的觸發。
         */
        public void badgeChanged(Object sender, int badge);
    }
}
