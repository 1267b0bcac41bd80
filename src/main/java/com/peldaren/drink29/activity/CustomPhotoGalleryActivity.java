/*
 * Lets the user pick a photo stored on the device for the profile. The paths of all images in the
 * media store, newest first, fill a three-column grid of thumbnails; a tap returns the chosen file
 * as a file Uri in the result data (the profile screen reads getData().getPath()).
 */
package com.peldaren.drink29.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.peldaren.drink29.R;

import java.io.File;
import java.util.ArrayList;

public class CustomPhotoGalleryActivity extends ActionBarActivity {

    public static final String TAG = CustomPhotoGalleryActivity.class.getSimpleName();

    private static final int THUMBNAIL_WIDTH = 200;

    private GridView mGalleryGridView;
    private ArrayList<String> mPhotoPaths;
    private AQuery mAq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_photo_gallery);

        mAq = new AQuery(this);
        mPhotoPaths = loadPhotoPaths();

        mGalleryGridView = (GridView) findViewById(R.id.gallery_gridview);
        mGalleryGridView.setEmptyView(findViewById(R.id.gallery_empty_view));
        mGalleryGridView.setAdapter(new PhotoGridAdapter());
        mGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File photoFile = new File(mPhotoPaths.get(position));
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));
                finish();
            }
        });
    }

    /**
     * Reads the file path of every image in the media store, newest first. No cursor (no media
     * store) gives an empty list.
     */
    private ArrayList<String> loadPhotoPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(dataColumn));
            }
            cursor.close();
        }
        return paths;
    }

    private class PhotoGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotoPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(CustomPhotoGalleryActivity.this);
                // Square cells: one third of the grid's width each.
                int size = parent.getWidth() / 3;
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, size > 0 ? size : THUMBNAIL_WIDTH));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // AQuery decodes the file off the main thread, scaled down to the thumbnail width.
            mAq.id(imageView).image(new File(mPhotoPaths.get(position)), THUMBNAIL_WIDTH);
            return imageView;
        }
    }
}
