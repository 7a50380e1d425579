/*
 * Builds one top-teaser page per article of a Ressort, for use by a ViewPager. Positions are
 * reduced modulo the article count, so any pager index maps onto a real article. instantiateItem
 * inflates the item layout, fills subtitle, title and image, and adds the view to the container.
 * destroyItem removes it again. A click first runs the section check through Authenticator, and
 * only an allowed result reaches loadArticle, which opens ArticlePagerActivity at that article.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.text.Filter;

import java.io.File;

public class TopTeaserAdapter extends PagerAdapter {

	private String TAG = "TopTeaserAdapter";
	private LayoutInflater mLayoutInflater;
	private Ressort mTopTeaser;
	private Context mContext;
	private Authenticator.OnAuthenticationFinished mAuthCallback;

	public TopTeaserAdapter(Context context, Ressort topTeaser) {
		this.mTopTeaser = topTeaser;
		this.mContext = context;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the page key, so identity comparison
		// is enough to match a view to its page.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, final int position, Object object) {
		// The key passed in is the view added in instantiateItem, so removing it undoes exactly
		// that addView.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With no Ressort there are no pages, matching getCount returning 0. The modulo below
		// needs a non-empty article list.
		if (mTopTeaser == null) {
			return null;
		}
		// Reduces the pager index to a list index, e.g. position 7 with 3 articles gives 7 % 3 =
		// 1, the second article.
		position = position % mTopTeaser.getArticles().size();
		final Article article = mTopTeaser.getArticles().get(position);

		View view;
		mLayoutInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = mLayoutInflater.inflate(R.layout.fragment_top_teaser_item, null);
		if (view == null)
			return null;

		// The listener captures the reduced index, so loadArticle later calls get(position) with a
		// value inside the list.
		final int finalPosition = position;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback field is replaced on every click, so only the latest check's
				// callback is kept.
				mAuthCallback = new Authenticator.OnAuthenticationFinished() {
					@Override
					public void onAllowed(Context context) {
						loadArticle(context, finalPosition, mTopTeaser);
					}

					@Override
					public void onNotAllowed() {
						// When access is refused, this callback is handed to the auth screen, so
						// it stays tied to the same click.
						AuthActivity.openUniversalScreen(mContext, -1, this);
					}
				};
				Authenticator.getInstance(mContext).checkSection(-1, mAuthCallback, article.getArticleNodeId());
			}
		});

		TextView subTitleTextView = (TextView) view.findViewById(R.id.topTeaserSubTitle);
		String subTitle = article.getFormattedSubTitle(true);
		if(!subTitle.isEmpty() ){
			subTitleTextView.setText(subTitle);
		} else {
			subTitleTextView.setVisibility(View.GONE);
		}

		TextView textViewArticleTitle = (TextView) view.findViewById(R.id.topTeaserArticleTitle);
		// The title shows only when the freshly inflated TextView holds no text and the formatted
		// title is non-empty. It is filled from the raw title passed through Filter, otherwise it
		// is hidden.
		if(TextUtils.isEmpty(textViewArticleTitle.getText()) && !article.getFormattedTitle().isEmpty()){
			textViewArticleTitle.setText(Filter.filterString(article.getTitle()));
		}else {
			textViewArticleTitle.setVisibility(View.GONE);
		}

		// img
		ImageView img = (ImageView) view.findViewById(R.id.topTeaserItemImageView);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (!TextUtils.isEmpty(article.getFlipImageURL()))
		{
			ImageLab il = ImageLab.getInstance(mContext);
            // A cached file for the image URL is loaded in preference to the URL. Either way, a
            // failed load shows the fallback picture, and the title turns white to stand out over
            // the image.
            File f = Cache.getInstance(mContext).getFileFromCache(article.getFlipImageURL());
            if(f != null && f.exists()) {
                il.load(f).error(R.drawable.fallback_picture).into(img);
                textViewArticleTitle.setTextColor(Color.WHITE);
			} else {
				il.load(article.getFlipImageURL()).error(R.drawable.fallback_picture).into(img);
                textViewArticleTitle.setTextColor(Color.WHITE);
            }
		}

		container.addView(view);
		return view;
	}

	private void loadArticle(final Context context, final int position, final Ressort topTeaser) {
		// Without a context the position is only stored in
		// CustomApplication.loadArticleWithPosition. Otherwise the whole Ressort and the index are
		// sent, so the article pager can page through all teasers starting there.
		if (mContext == null) {
			CustomApplication.loadArticleWithPosition.set(position);
		} else {
			Intent intent = new Intent(context, ArticlePagerActivity.class);
			intent.putExtra("EXTRA_RESSORT", topTeaser);
			intent.putExtra("EXTRA_POSITION", position);
			intent.putExtra("EXTRA_ACTIONBAR_TITLE", topTeaser.getArticles().get(position).getPlainRessortTitle());
			// The new-task flag lets the activity start from whatever Context the adapter was
			// given, not only from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			mContext.startActivity(intent);
		}
	}

	@Override
	public int getCount() {
		// Page count equals the article count, or 0 when no Ressort was supplied.
		return mTopTeaser == null ? 0 : mTopTeaser.getArticles().size();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.d(TAG, "top teasers updated");
	}
}
