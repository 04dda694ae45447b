/*
 * Lists the eleven icon groups as rows and passes an icon choice back to whoever started it. Each
 * row shows a representative icon from mGroupIcons, the group name from icon_groups, and the
 * length of the matching ActivityChooseIcon array. Tapping a row starts ActivityChooseIcon for a
 * result, passing the row position as the group index. When that returns OK, onActivityResult
 * copies the icon number into this activity's own result and finishes. The toolbar's none item
 * ends immediately with 0.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

public class ActivityChooseIconGroup extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * One icon number per group, in group order. Its eleven entries set the row count, and index i
     * must match icon_groups entry i and switch case i in ActivityChooseIcon.
     */
    static final Integer mGroupIcons[] = new Integer[]{611, 281, 30, 338, 1077, 209, 997, 1122, 121, 294, 1127};

    private class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ImageView mIcon;
        private TextView mNameText;
        private TextView mComment;
        private int mPosition;

        IconViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.icon);
            mNameText = itemView.findViewById(R.id.name);
            mComment = itemView.findViewById(R.id.comment);
            // Made visible here because this list uses the comment line for the group size and
            // also shows the details button.
            mComment.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.button_details).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.clickable).setOnClickListener(this);
        }

        void bindIcon(int position) {
            mPosition = position;
            mIcon.setImageBitmap(Utils.getImageBitmap(getAssets(), mGroupIcons[mPosition]));
            mNameText.setText(getResources().getStringArray(R.array.icon_groups)[position]);
            // Show the number of icons in the group
            switch (mPosition){
                // The cases cover positions 0 to 10, exactly the rows produced from the eleven
                // entries of mGroupIcons. For example, row 0 shows the length of accountingIcons.
                case 0: mComment.setText(String.valueOf(ActivityChooseIcon.accountingIcons.length)); break;
                case 1: mComment.setText(String.valueOf(ActivityChooseIcon.officeIcons.length)); break;
                case 2: mComment.setText(String.valueOf(ActivityChooseIcon.multimediaIcons.length)); break;
                case 3: mComment.setText(String.valueOf(ActivityChooseIcon.industryIcons.length)); break;
                case 4: mComment.setText(String.valueOf(ActivityChooseIcon.transportationIcons.length)); break;
                case 5: mComment.setText(String.valueOf(ActivityChooseIcon.environmentIcons.length)); break;
                case 6: mComment.setText(String.valueOf(ActivityChooseIcon.peopleIcons.length)); break;
                case 7: mComment.setText(String.valueOf(ActivityChooseIcon.foodIcons.length)); break;
                case 8: mComment.setText(String.valueOf(ActivityChooseIcon.objectsIcons.length)); break;
                case 9: mComment.setText(String.valueOf(ActivityChooseIcon.symbolsIcons.length)); break;
                case 10: mComment.setText(String.valueOf(ActivityChooseIcon.goodsIcons.length)); break;
            }
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ActivityChooseIconGroup.this, ActivityChooseIcon.class);
            // The row position becomes the group index that ActivityChooseIcon switches on.
            // Request code 0 is not checked when the result comes back.
            intent.putExtra("com.sydeza.finance.imageIndex", mPosition);
            startActivityForResult(intent, 0);
        }
    }

    private class IconsArrayAdapter extends RecyclerView.Adapter<IconViewHolder> {

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IconViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_single_line_image, parent, false));
        }

        @Override
        public void onBindViewHolder(IconViewHolder holder, int position) {
            holder.bindIcon(position);
        }

        @Override
        public int getItemCount() {
            return mGroupIcons.length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_icon_group);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.loc_6007);
        toolbar.inflateMenu(R.menu.activity_choose_icon);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // A single-column list, unlike the grid used for the icons inside a group.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new IconsArrayAdapter());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_none:
                Intent intent = new Intent();
                intent.putExtra("com.sydeza.finance.imageIndex", 0);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return false;
        }
    }

    // Passes the icon picked in ActivityChooseIcon back to the caller
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick that ends without RESULT_OK, such as leaving the grid with the back arrow, keeps
        // this list open so another group can be tried.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent();
            // Forwards the icon number unchanged, including 0 from the grid's none action. 0 is
            // also the fallback if the extra is absent.
            intent.putExtra("com.sydeza.finance.imageIndex", data.getIntExtra("com.sydeza.finance.imageIndex", 0));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
