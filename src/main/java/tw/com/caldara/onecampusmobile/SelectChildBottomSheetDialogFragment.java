/*
 * Presents a bottom sheet that lists user entries grouped under header rows, and reports the entry
 * the user taps. Callers pass in the rows with setRoleItems and the tap handler with setListener
 * before the dialog is built, because setupDialog creates the adapter directly over that list.
 * Each ViewHolerItem is either a header with no user, or a user whose role string decides which
 * info subclass it is cast to and how its row is laid out. Tapping a user row notifies the
 * listener and dismisses the sheet, and dragging the sheet down to hidden also dismisses it.
 */
package tw.com.caldara.onecampusmobile;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.StudentInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;

public class SelectChildBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Set through setListener and cleared in onDestroy; without a listener, taps on user rows do
     * nothing, not even dismiss the sheet.
     */
    private OnSelectChildBottomSheetFragmentInteractionListener mListener;
    private Context mContext;
    /**
     * Row list handed to the adapter as is; it must be set before setupDialog runs.
     */
    private List<ViewHolerItem> mViewHolerItems;

    private RecyclerView mRecyclerView;

    /**
     * One row: a header label when userInfo is null, otherwise a user entry, whose header text the
     * adapter never shows.
     */
    public class ViewHolerItem {

        private String header;

        private UserInfo userInfo;

        public ViewHolerItem(String header, UserInfo userInfo) {
            this.header = header;
            this.userInfo = userInfo;
        }

        public boolean isHeader() {
            // Example: new ViewHolerItem("Teachers", null) is a header row; any non-null UserInfo
            // makes it a user row.
            return userInfo == null;
        }

        public String getHeader() {
            return header;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }
    }

    public interface OnSelectChildBottomSheetFragmentInteractionListener {
        void onViewHolerSelected(ViewHolerItem viewHolerItem);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for loading the fallback avatar drawable in onBindViewHolder.
        mContext = context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Builds the sheet's content during dialog setup; the adapter reads mViewHolerItems at
        // this point.
        View contentView = View.inflate(getContext(), R.layout.fragment_select_child_bottom_sheet, null);
        dialog.setContentView(contentView);

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.listSelection);
        // A grid with one span, which lays the rows out in a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        mRecyclerView.setAdapter(new ChooseChildRecyclerViewAdapter(mViewHolerItems));

        // After setContentView the content sits inside the bottom sheet container, whose
        // CoordinatorLayout params carry the sheet behaviour. Hooking its callback lets a swipe
        // down to hidden dismiss the fragment.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

    }

    /**
     * Replaces the row list, but only takes effect before setupDialog, because the adapter keeps
     * the list it received then.
     */
    public void setRoleItems(List<ViewHolerItem> vhItems) {
        this.mViewHolerItems = vhItems;
    }

    public void setListener(OnSelectChildBottomSheetFragmentInteractionListener listener) {
        this.mListener = listener;
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Only the hidden state acts; other states and slide offsets are ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {}
    };

    /**
     * Two view types, header rows and user rows, chosen per item by isHeader.
     */
    public class ChooseChildRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEWTYPE_HEADER = 0;
        private static final int VIEWTYPE_LISTITEM = 1;

        private final List<ViewHolerItem> mValues;

        public ChooseChildRecyclerViewAdapter(List<ViewHolerItem> items) {
            mValues = items;
        }

        @Override
        public int getItemViewType(int position) {

            // 判斷是不是標頭
            ViewHolerItem vhItem = mValues.get(position);

            // Example: an item with null userInfo gives 0 (header), and any other item gives 1
            // (user row).
            return vhItem.isHeader() ? VIEWTYPE_HEADER : VIEWTYPE_LISTITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEWTYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_select_user_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_select_user_item, parent, false);
                return new ItemViewHolder(view);
            }
        }

        /**
         * Header rows only show their text. User rows branch on the role string, and each role
         * falls back to the default account icon when it has no photo bitmap. A 家長 entry shows the
         * child's name, the school as a visible subtitle and the class on the right. A 老師 or 學生
         * entry shows the school as title, hides the subtitle and clears the right text.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolerItem vhItem = mValues.get(position);

            if (vhItem.isHeader()) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // 顯示標頭名稱
                headerViewHolder.TITLEVIEW.setText(vhItem.getHeader());
            } else {
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // 記住 VhItem 備用
                itemViewHolder.HOLDERITEM = vhItem;

                // The role string must agree with the subclass: a 家長 entry has to be a ChildInfo,
                // a 老師 entry a TeacherInfo and a 學生 entry a StudentInfo, or the cast throws
                // ClassCastException.
                if(vhItem.getUserInfo().getRole().equals("家長")) {
                    ChildInfo stu = (ChildInfo) vhItem.getUserInfo();
                    if (stu.getPhotoBitmap() != null) {
                        itemViewHolder.PHOTOVIEW.setImageBitmap(stu.getPhotoBitmap());
                    } else {
                        itemViewHolder.PHOTOVIEW.setImageDrawable(mContext.getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    itemViewHolder.TITLEVIEW.setText(stu.getName());
                    itemViewHolder.SUBTITLEVIEW.setText(stu.getApp().getSchoolName());
                    itemViewHolder.SUBTITLEVIEW.setVisibility(View.VISIBLE);

                    itemViewHolder.RIGHTTITLEVIEW.setText(String.format("%s", stu.getClassName()));
                } else if(vhItem.getUserInfo().getRole().equals("老師")) {
                    TeacherInfo tch = (TeacherInfo) vhItem.getUserInfo();
                    if (tch.getPhotoBitmap() != null) {
                        itemViewHolder.PHOTOVIEW.setImageBitmap(tch.getPhotoBitmap());
                    } else {
                        itemViewHolder.PHOTOVIEW.setImageDrawable(mContext.getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    itemViewHolder.TITLEVIEW.setText(tch.getApp().getSchoolName());
                    itemViewHolder.SUBTITLEVIEW.setText(tch.getName());
                    itemViewHolder.SUBTITLEVIEW.setVisibility(View.GONE);
                    itemViewHolder.RIGHTTITLEVIEW.setText("");

                } else if(vhItem.getUserInfo().getRole().equals("學生")) {
                    StudentInfo stu = (StudentInfo) vhItem.getUserInfo();
                    if (stu.getPhotoBitmap() != null) {
                        itemViewHolder.PHOTOVIEW.setImageBitmap(stu.getPhotoBitmap());
                    } else {
                        itemViewHolder.PHOTOVIEW.setImageDrawable(mContext.getDrawable(R.drawable.ic_account_circle_black_64dp));
                    }

                    itemViewHolder.TITLEVIEW.setText(stu.getApp().getSchoolName());
                    itemViewHolder.SUBTITLEVIEW.setText(stu.getName());
                    itemViewHolder.SUBTITLEVIEW.setVisibility(View.GONE);
                    itemViewHolder.RIGHTTITLEVIEW.setText("");

                }



                // The click handler captures this row's item, so rebinding a recycled holder
                // replaces it with the new row's item.
                itemViewHolder.MAINLAYOUT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onViewHolerSelected(vhItem);
                            // The sheet closes only after the listener has handled the choice.
                            dismiss();
                        }
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // Equals the list size; header rows take positions like user rows.
            return mValues.size();
        }

        /**
         * Holds the title view of a header row, looked up once when the holder is created.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public final TextView TITLEVIEW;

            public HeaderViewHolder(View view) {
                super(view);
                TITLEVIEW = (TextView) view.findViewById(R.id.txtName);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + TITLEVIEW.getText() + "'";
            }
        }

        /**
         * Caches the user-row views once per holder so binding needs no lookups; HOLDERITEM
         * records the item last bound to the holder.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final LinearLayout MAINLAYOUT;
            public final ImageView PHOTOVIEW;
            public final TextView TITLEVIEW;
            public final TextView SUBTITLEVIEW;
            public final TextView RIGHTTITLEVIEW;

            public ViewHolerItem HOLDERITEM;

            public ItemViewHolder(View view) {
                super(view);

                MAINLAYOUT = (LinearLayout) view.findViewById(R.id.mainLayout);

                PHOTOVIEW = (ImageView) view.findViewById(R.id.imgPhoto);

                TITLEVIEW = (TextView) view.findViewById(R.id.txtTitle);
                SUBTITLEVIEW = (TextView) view.findViewById(R.id.txtSubtitle);
                RIGHTTITLEVIEW = (TextView) view.findViewById(R.id.txtRightTitle);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + TITLEVIEW.getText() + "'";
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared so the sheet keeps no reference to the caller's handler after it is destroyed.
        mListener = null;
    }
}
