package com.melbera.camera.controller;

import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.ui.stash.container.module.ContainerElement;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What an editing session used: the filter categories applied and the kinds of sticker and text
 * elements selected or removed. It goes with a saved result to EffectFactory.createEffect.
 */
public class UseEffectInfo {

    private final Set<String> filterCategoryIds = new LinkedHashSet<>();
    private final Set<Integer> usedModuleTypes = new LinkedHashSet<>();
    private final Set<Integer> usedItemTypes = new LinkedHashSet<>();

    public void recordFilter(FilterCategoryBean category) {
        if (category != null && category.getCategoryId() != null) {
            filterCategoryIds.add(category.getCategoryId());
        }
    }

    /**
     * An element on the picture was selected.
     */
    public void onModuleUsed(ContainerElement element) {
        usedModuleTypes.add(element.getType());
    }

    /**
     * An element was taken off the picture.
     */
    public void onItemUsed(ContainerElement element) {
        usedItemTypes.add(element.getType());
    }
}
