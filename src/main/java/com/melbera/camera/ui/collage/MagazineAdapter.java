/*
 * Adapter for a magazine-template picker whose items are plain Objects. loadItems builds the list
 * in order: an optional "none" placeholder, an optional "more" placeholder, the magazines for the
 * given type from ControllerManager, then up to five uninstalled store modules. Each row is a
 * MagazineListItem bound with its item and a flag for whether it is the selected position. Because
 * the selection index counts the placeholder rows, real items start after them.
 */
package com.melbera.camera.ui.collage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ox.component.AppContext;
import com.melbera.camera.R;
import com.melbera.camera.app.BaseRecyclerAdapter;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MagazineAdapter extends BaseRecyclerAdapter<Object> {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * -1 means nothing is selected; otherwise it is an index into the combined list, placeholders
     * included.
     */
    private int selectedPosition = -1;

    private boolean hasMore = false;
    private boolean hasNone = false;

    private boolean shadowEnable = true;

    /**
     * Updated only when the magazine list is non-null, so a null list leaves the previous count in
     * place.
     */
    private int materialCount;

    public MagazineAdapter(Context context) {
        inflater = ((Activity)context).getLayoutInflater();
        this.context = context;
    }

    public void setShadowEnable(boolean enable) {
        shadowEnable = enable;
    }

    public void setSelectedPosition(int position) {
        // When the list holds nothing but placeholders, the selection is cleared and the rows
        // redrawn.
        if (hasMore && getItems().size() == 1) {
            selectedPosition = -1;
            notifyDataSetChanged();
            return;
        } else {
            if (hasMore && hasNone && getItems().size() == 2) {
                selectedPosition = -1;
                notifyDataSetChanged();
                return;
            }
        }

        // pos is the number of leading placeholder rows. With both "none" and "more", pos is 2, so
        // positions 0 and 1 are ignored and position 2 selects the first magazine.
        int pos = hasMore ? 1 : 0;
        pos = hasNone ? pos + 1 : pos;
        if ((position - pos) < 0) {
            // Ignoring a placeholder position keeps the previous selection and skips the redraw.
            return;
        }
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Unlike clearSelection this does not notify, so rows keep their old highlight until they are
     * next rebound.
     */
    public void resetSelection() {
        selectedPosition = -1;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void loadItems(int type, boolean more, boolean ensureSet, boolean none) {
        ArrayList<Object> values = new ArrayList<>();
        // The placeholders are added in a fixed order: "none" at index 0, then "more" after it.
        hasNone = none;

        if (none) {
            MagazineBean noneBean = new MagazineBean();
            String name = AppContext.getContext().getString(R.string.none);
            noneBean.setName(name);
            values.add(noneBean);
        }
        hasMore = more;

        if (more) {
            MagazineBean bean = new MagazineBean();
            bean.setName(AppContext.getContext().getString(R.string.more));
            values.add(bean);
        }

        ArrayList<MagazineBean> list = ControllerManager.getInstance()
                                            .getMagazineList(type, ensureSet);
        if (list != null) {
            materialCount = list.size();
            values.addAll(list);
        }

        // find modules
        appendModules(values, type, ensureSet);

        setItems(values);
    }

    private void appendModules(ArrayList<Object> values, int type, boolean ensureSet) {
        final int DEFAULT_COUNT = 5;

        List<StoreOnlineBean> mLastSets = StoreModuleManager.getInstance().getModules();

        List<StoreOnlineBean> mChildSetsNoRepeat = new ArrayList<StoreOnlineBean>();

        if (mLastSets != null && !mLastSets.isEmpty()) {
            // Only the first module is examined, and only when its home page is "feed"; otherwise
            // no store modules are appended.
            if ("feed".equals(mLastSets.get(0).getHomePage())) {
                ArrayList<StoreOnlineBean> mChildSets = mLastSets.get(0).getChildModules();
                if (mChildSets == null || mChildSets.isEmpty()) {
                    return;
                }
                Iterator<StoreOnlineBean> iterator = mChildSets.iterator();
                while (iterator.hasNext()) {
                    StoreOnlineBean childModule = iterator.next();
                    mChildSetsNoRepeat.add(childModule);
                }
            }

            int count = 0;
            for (int i = 0; i < mChildSetsNoRepeat.size(); i++) {
                StoreOnlineBean module = mChildSetsNoRepeat.get(i);
                // Skips modules whose package is installed and modules whose param, the image
                // count, is not type (a module without a number there too).
                if (ControllerManager.getInstance().isInstalled(module.getPkgName()))
                    continue;
                if (!String.valueOf(type).equals(module.getParam()))
                    continue;

                // With ensureSet, only modules that support video are appended.
                if (ensureSet) {
                    if (module.isSupportVideo()) {
                        values.add(module);
                        ++count;
                    } else {
                        continue;
                    }
                } else {
                    values.add(module);
                    ++count;
                }

                // Stops once five modules have been appended.
                if (count == DEFAULT_COUNT)
                    break;
            }
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new MagazineViewHolder(new MagazineListItem(parent.getContext()));
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) throws PackageManager.NameNotFoundException {
        MagazineViewHolder vh = (MagazineViewHolder)holder;
        // The item is either a MagazineBean (including placeholders) or a StoreOnlineBean;
        // bindData receives it as-is.
        Object bean = getItems().get(position);

        ((MagazineListItem)vh.itemView).setShadowEnable(shadowEnable);
        ((MagazineListItem)vh.itemView).bindData(bean, position == selectedPosition);
    }

    @Override
    public long getItemIdAt(int position) {
        // Ids are positions, so an item's id changes whenever loadItems rebuilds the list.
        return position;
    }

    public int getMaterialCount() {
        return materialCount;
    }

    private class MagazineViewHolder extends RecyclerView.ViewHolder {
        public MagazineViewHolder(View itemView) {
            super(itemView);
        }
    }
}
