/*
 * Binds a list of third-party service records to RecyclerView rows, each showing a service title
 * and picture. onCreateViewHolder inflates a row, and MyViewHolder looks up its title and image
 * views once. onBindViewHolder fills those views from the record at the bound position, loading
 * the picture through the shared image loader or falling back to a placeholder. A tap on a picture
 * goes through onItemClicked to the listener given to the constructor. The adapter keeps the
 * caller's list reference, so the row count and binding follow whatever that list holds.
 */
package tw.com.caldara.onecampusmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.onecampusmobile.models.ThirdPartyServiceRecord;

class ThirdPartyServiceAdapter extends RecyclerView.Adapter<ThirdPartyServiceAdapter.MyViewHolder> {

    private List<ThirdPartyServiceRecord> mDataset;
    private Context mContext;
    private PageThirdPartyServiceFragment.OnServiceInteractionListener mListener;
    public ThirdPartyServiceAdapter(Context _context, List<ThirdPartyServiceRecord> dataset, PageThirdPartyServiceFragment.OnServiceInteractionListener listener) {
        super();

        this.mDataset = dataset;
        this.mContext = _context;
        this.mListener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_3rdpatry_service_list_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ThirdPartyServiceRecord rec = mDataset.get(position);

        // A row layout without a txtTitle view leaves the holder's field null, so the title is
        // skipped instead of failing.
        if (holder.txtTitle != null) {
            holder.txtTitle.setText(rec.title);
        }

        // Only the picture reacts to taps, and each bind replaces the click listener, so a
        // recycled row reports its current position and record.
        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(position, rec);
            }
        });

        // A null, empty or whitespace-only photo URL falls through to the placeholder branch.
        if (!StringUtil.isNullOrWhitespace(rec.photoUrl)) {

            // 從 Disk 與 Memory 快取圖片
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(mContext)
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();

            // 圓角
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(24))
                    .cacheInMemory(true).cacheOnDisk(true).build();

            ImageLoader imgloader = ImageLoader.getInstance();
            imgloader.init(configuration);
            imgloader.displayImage(rec.photoUrl, holder.imgView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only onLoadingComplete is overridden, so a failed load leaves the loading
                    // indicator visible.
                    holder.root.findViewById(R.id.imgLoading).setVisibility(View.GONE);
                    // Posting defers the resize until the row has been laid out, so getWidth
                    // returns the measured width rather than 0.
                    holder.root.post(new Runnable() {
                        @Override
                        public void run() {
                            final View imgContainer = holder.root.findViewById(R.id.imgContainer);
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgContainer.getLayoutParams();
                            // The height follows the width: a container 1080 pixels wide gets 1080
                            // / 1.618 ≈ 667.49, cast down to 667.
                            layoutParams.height = (int)(imgContainer.getWidth() / 1.618);
                            imgContainer.setLayoutParams(layoutParams);
                        }
                    });
                }
            });
        } else {
            // A recycled row drops the previous service's picture, indicator and height.
            holder.imgView.setImageDrawable(null);
            holder.root.findViewById(R.id.imgLoading).setVisibility(View.VISIBLE);
            holder.root.findViewById(R.id.imgContainer).getLayoutParams().height = mContext.getResources().getDimensionPixelSize(R.dimen.service_image_height);
            // The placeholder is set as the background, so it shows through while the image
            // drawable is null.
            holder.imgView.setBackgroundResource(R.drawable.pic_guide2);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // 選到項目
    private void onItemClicked(int pos, ThirdPartyServiceRecord rec) {
        // With a null listener, taps are ignored.
        if (this.mListener != null) {
            this.mListener.onServiceSelected(pos, rec);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView txtTitle;
        public Button btnSubscribe;
        public ImageView imgView;
        /**
         * Views are resolved once per inflated row, and each rebind of a recycled row reuses these
         * references.
         */
        public MyViewHolder(View view) {
            super(view);

            this.root = view;

            // 服務 Title
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);

            // 服務圖片
            imgView = (ImageView) view.findViewById(R.id.imgService);
        }
    }

}
