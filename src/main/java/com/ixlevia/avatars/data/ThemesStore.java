/*
 * Holds the catalog of avatar themes in one map keyed by category id, in the order screens show
 * them. When the class loads, the singleton builds one AvatarPack per known category, each with
 * one template per file group of its package. It then appends a photo theme (2400) and a texture
 * theme (2600), whose template keys follow on from each other through templateCount. Map insertion
 * order is the display order, so indexOf and the lists returned by the queries follow it. Queries
 * read package state from PackageRepository on each call, and refreshTheme and addCustomTheme
 * replace entries already in the map.
 */
package com.ixlevia.avatars.data;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemesStore {
    /**
     * Category ids that initThemes places and containsCategoryId tests. 100, 2400 and 2600 are not
     * in it, because initThemes adds those themes by separate steps.
     */
    private static final int[] categoryIds = { 
        200, 400, 600, 800, 1000, 1200, 1400, 1600, 1800, 2000, 2200, 2800, 3000, 3200,
        3400, 3600, 3800, 3900, 4000, 4100, 4200, 4300, 4400, 4500, 4600, 4700, 4800, 4900, 5000, 5100, 5200, 5300,
        5400, 5500, 5600, 5700, 5800};
    
    /**
     * A LinkedHashMap, so iteration follows insertion: initThemes puts themes in display order and
     * indexOf counts positions in that order. Re-putting an existing key, as refreshTheme and
     * addCustomTheme do, keeps its place.
     */
    private Map<Integer, AvatarPack> themes;
    
    /**
     * Filter for filterThemes: ALL keeps every theme found, REMOTE keeps those whose package is
     * downloadable, and NEW keeps those whose package is not installed.
     */
    public enum Selection {
        ALL, REMOTE, NEW
    }
    
    /**
     * Ids appended in this order after the first three front-inserted themes. initThemes removes
     * each one from the leftover list whether or not createTheme returns a theme.
     */
    private static final int[] priorityIds = { 800, 200, 1000, 3200, 600, 400, 1800, 3800, 1200, 3000, 1600, 3900,
        1400, 2800, 3600, 3400, 2200, 2000};

    /**
     * Built eagerly at class load, so the whole catalog, with its PackageRepository and registry
     * lookups, exists before the first getInstance returns.
     */
    private static final ThemesStore instance = new ThemesStore();
    
    private ThemesStore() {
        themes = new LinkedHashMap<Integer, AvatarPack>();
        initThemes();
    }

    /**
     * Maps a category id to its icon; ids with no case fall back to category_flags, the same icon
     * 2600 gets. Covers ids outside categoryIds such as 100, 2400 and 2600.
     */
    public static int getCategoryDrawable(int categoryId) {
    	switch (categoryId) {
    	case 100:
    		return R.drawable.category_recent;
    	case 4700:
    		return R.drawable.category_simple;
    	case 800:
    		return R.drawable.category_love;
    	case 200:
    		return R.drawable.category_animal;
    	case 1800:
    		return R.drawable.category_hair;
    	case 400:
    		return R.drawable.category_robot;
    	case 4600:
    		return R.drawable.category_hairstyle;
    	case 2800:
    		return R.drawable.category_neon;
    	case 4500:
    		return R.drawable.category_glasses;
    	case 600:
    		return R.drawable.category_half_face;
    	case 1000:
    		return R.drawable.category_eyes;
    	case 1200:
    		return R.drawable.category_monsters;
    	case 2200:
    		return R.drawable.category_ears;
    	case 4800:
    		return R.drawable.category_steampunk;
    	case 1400:
    		return R.drawable.category_aqua_animal;
    	case 1600:
    		return R.drawable.category_military;
    	case 5100:
    		return R.drawable.category_monster_dolls;
    	case 2000:
    		return R.drawable.category_fantasy_animal;
    	case 3000:
    		return R.drawable.category_mustache;
    	case 3200:
    		return R.drawable.category_beard;
    	case 3600:
    		return R.drawable.category_zombie;
    	case 3800:
    		return R.drawable.category_mood;
    	case 3900:
    		return R.drawable.category_hats;
    	case 3400:
    		return R.drawable.category_nature;
    	case 5600:
    		return R.drawable.category_football;
    	case 4000:
    		return R.drawable.category_summer;
    	case 4100:
    		return R.drawable.category_animal2;
    	case 4200:
    		return R.drawable.category_demons;
    	case 4300:
    		return R.drawable.category_pirates;
    	case 4400:
    		return R.drawable.category_crazy_summer;
    	case 4900:
    		return R.drawable.category_helloween_kids;
    	case 5000:
    		return R.drawable.category_helloween;
    	case 2600:
    		return R.drawable.category_flags;
    	case 2400:
    		return R.drawable.category_art;
    	case 5200:
    		return R.drawable.category_thanksgiving_day;
    	case 5300:
    		return R.drawable.category_christmas_and_ny;
    	case 5400:
    		return R.drawable.category_christmas_funny;
    	case 5500:
    		return R.drawable.category_vegan;
    	case 5700:
    		return R.drawable.category_crazy;
    	case 5800:
    		return R.drawable.category_christmas;
        }
        return R.drawable.category_flags;
    }    
    
    public static ThemesStore getInstance() {
        return instance;
    }

    /**
     * Builds one single-operation template per file group of package packId. The content index and
     * the map key both start at the first value of the registry range for that pack and rise
     * together, so each template's id equals its content index. Example: a range starting at 500
     * with 3 file groups gives keys 500, 501 and 502, with Operation(25, 500) through
     * Operation(25, 502). A package with no file groups gives an empty map.
     */
    private Map<Integer, AvatarTemplate> buildTemplates(int themeId, int packId) {
        Map<Integer, AvatarTemplate> templates = new LinkedHashMap<Integer, AvatarTemplate>();

        PackageInfo packageInfo = PackageRepository.getInstance().getPackage(packId);
        int fileCount = packageInfo.getFileGroups().size();

        int firstContentIndex = AvatarPackRegistry.getInstance().getRange(packId)[0];
        int contentIndex = firstContentIndex;
        // Templates are keyed by their content index
        int index = firstContentIndex;
        int itemIndex;
        for (itemIndex = 0; itemIndex < fileCount; itemIndex++) {
            AvatarTemplate template = null;
            // Only the third file of pack 140, which backs theme 5700, also gets setShader(520,
            // 0); every other file gets the plain template.
            if (packId == 140 && itemIndex == 2) {
                template = new AvatarTemplate.Builder().setShader(520, 0).
                       addOperation(new Operation(25, contentIndex++)).
                           setPackId(packId).setThemeId(themeId).build();
            } else {
                template = new AvatarTemplate.Builder().
                    addOperation(new Operation(25, contentIndex++)).
                    setPackId(packId).setThemeId(themeId).build();                
            }
            
            template.setId(index);
            templates.put(index++, template);
        }

        return templates;
    }

    /**
     * Creates the theme for id and inserts it at position 0 of result, so of several calls the
     * last one ends up first. Nothing happens when createTheme returns null or result already
     * contains an equal theme, and in both cases id stays in rest for the final pass of
     * initThemes. showNewFlag makes the theme load its new flag before insertion.
     */
    private void addThemeToFront(int id, boolean showNewFlag, List<Integer> rest, List<AvatarPack> result) {
        AvatarPack theme = createTheme(id);
        if (theme != null) {
            if (!result.contains(theme)) {
                if (showNewFlag) {
                    theme.loadNewFlag();
                }
                result.add(0, theme);
                rest.remove(Integer.valueOf(id));
            }
        }
    }

    /**
     * Linear search of categoryIds: returns false for 100, 2400, 2600 and any id not listed.
     */
    public static boolean containsCategoryId(int value) {
    	for (int id : categoryIds) {
    		if (id == value)
    			return true;
    	}
    	return false;
    }
    
    /**
     * Number of photo templates built by addPhotoThemes. addCustomTheme starts its keys here, so
     * texture template ids come after the photo ones. Stays 0 until addPhotoThemes runs.
     */
    private int templateCount;
    /**
     * Builds theme 2400 from photo packages 101, 102 and 103, one template per file group, using
     * resource 0 of group 0 as the photo. Keys run 0, 1, 2 and on across all three packages, and
     * every template is tagged pack 101 and theme 2400 even when it comes from 102 or 103.
     * Example: 4, 2 and 3 groups give keys 0 to 8 and templateCount 9.
     */
    private void addPhotoThemes() {
        int index = 0;
        Map<Integer, AvatarTemplate> templates = new HashMap<Integer, AvatarTemplate>();
    
        PackageInfo packageInfo = PackageRepository.getInstance().getPackage(101);
        String folder = packageInfo.getPackagePath() + packageInfo.getSku() + "/";
        for (ResourceGroups files : packageInfo.getFileGroups()) {        
            PhotoPath ph = new PhotoPath(folder + files.getGroup(0).getResourceName(0), null);
            AvatarTemplate template = new AvatarTemplate.Builder().setShader(90, 0).
                    addPhoto(ph, 2, 0, 50).
                    setThemeId(2400).setPackId(101).build();
            template.setId(index);
            templates.put(index, template);
            index++;
        }
        
        // Packages 102 and 103 call addPhoto(ph, 7, 1, 50, true) rather than (ph, 2, 0, 50), and
        // package 103 uses setSecondaryShader(1805, 0) in place of setShader(90, 0).
        packageInfo = PackageRepository.getInstance().getPackage(102);
        folder = packageInfo.getPackagePath() + packageInfo.getSku() + "/";
        for (ResourceGroups files : packageInfo.getFileGroups()) {
            PhotoPath ph = new PhotoPath(folder + files.getGroup(0).getResourceName(0), null);
            AvatarTemplate template = new AvatarTemplate.Builder().setShader(90, 0).
                    addPhoto(ph, 7, 1, 50, true).
                    setThemeId(2400).setPackId(101).build();
            template.setId(index);
            templates.put(index, template);
            index++;
        }

        packageInfo = PackageRepository.getInstance().getPackage(103);
        folder = packageInfo.getPackagePath() + packageInfo.getSku() + "/";
        for (ResourceGroups files : packageInfo.getFileGroups()) {
            PhotoPath ph = new PhotoPath(folder + files.getGroup(0).getResourceName(0), null);
            AvatarTemplate template = new AvatarTemplate.Builder().setSecondaryShader(1805, 0).
                    addPhoto(ph, 7, 1, 50, true).
                    setThemeId(2400).setPackId(101).build();
            template.setId(index);
            templates.put(index, template);
            index++;
        }
        // Put after the category themes, so 2400 follows them in map order.
        themes.put(2400, new AvatarPack(2400, 101, templates));
        templateCount = index;
    }
    
    /**
     * Maps a theme id to its backing package id and builds a new AvatarPack with fresh templates
     * on each call. Theme 100 gets pack id -1 and an immutable empty template map. Ids without a
     * case, including 2400 and 2600, return null.
     */
    @SuppressWarnings("ConstantConditions")
    private AvatarPack createTheme(int themeId) {
        Map<Integer, AvatarTemplate> templates;
        
        switch (themeId) {
        case 100:
        	templates = Collections.emptyMap();
        	return new AvatarPack(100, -1, templates);
        case 4700: 
            templates = buildTemplates(4700, 130);
            return new AvatarPack(4700, 130, templates);
        case 800:
            templates = buildTemplates(800, 114);
            return new AvatarPack(800, 114, templates);
        case 200:
            templates = buildTemplates(200, 104);
            return new AvatarPack(200, 104, templates);
        case 1800:
            templates = buildTemplates(1800, 112);
            return new AvatarPack(1800, 112, templates);
        case 400:
            templates = buildTemplates(400, 109);
            return new AvatarPack(400, 109, templates);
        case 4600:
            templates = buildTemplates(4600, 129);
            return new AvatarPack(4600, 129, templates);
        case 2800:
            templates = buildTemplates(2800, 116);
            return new AvatarPack(2800, 116, templates);
        case 4500:
            templates = buildTemplates(4500, 128);
            return new AvatarPack(4500, 128, templates);
        case 600:
            templates = buildTemplates(600, 113);
            return new AvatarPack(600, 113, templates);
        case 1000:
            templates = buildTemplates(1000, 111);
            return new AvatarPack(1000, 111, templates);
        case 1200:
            templates = buildTemplates(1200, 115);
            return new AvatarPack(1200, 115, templates);
        case 2200:
            templates = buildTemplates(2200, 110);
            return new AvatarPack(2200, 110, templates);
        case 4800:
            templates = buildTemplates(4800, 131);
            return new AvatarPack(4800, 131, templates);
        case 1400:
            templates = buildTemplates(1400, 108);
            return new AvatarPack(1400, 108, templates);
        case 1600:
            templates = buildTemplates(1600, 106);
            return new AvatarPack(1600, 106, templates);
        case 5100:
            templates = buildTemplates(5100, 134);
            return new AvatarPack(5100, 134, templates);
        case 2000:
            templates = buildTemplates(2000, 105);
            return new AvatarPack(2000, 105, templates);
        case 3000:
            templates = buildTemplates(3000, 117);
            return new AvatarPack(3000, 117, templates);
        case 3200:
            templates = buildTemplates(3200, 118);
            return new AvatarPack(3200, 118, templates);
        case 3400:
            templates = buildTemplates(3400, 119);
            return new AvatarPack(3400, 119, templates);
        case 3600:
            templates = buildTemplates(3600, 120);
            return new AvatarPack(3600, 120, templates);
        case 3800:
            templates = buildTemplates(3800, 121);
            return new AvatarPack(3800, 121, templates);
        case 3900:
            templates = buildTemplates(3900, 122);
            return new AvatarPack(3900, 122, templates);
        case 4000:
            templates = buildTemplates(4000, 123);
            return new AvatarPack(4000, 123, templates);
        case 4100:
            templates = buildTemplates(4100, 124);
            return new AvatarPack(4100, 124, templates);
        case 4200:
            templates = buildTemplates(4200, 125);
            return new AvatarPack(4200, 125, templates);
        case 4300:
            templates = buildTemplates(4300, 126);
            return new AvatarPack(4300, 126, templates);
        case 4400:
            templates = buildTemplates(4400, 127);
            return new AvatarPack(4400, 127, templates);
        case 4900:
            templates = buildTemplates(4900, 132);
            return new AvatarPack(4900, 132, templates);
        case 5000:
            templates = buildTemplates(5000, 133);
            return new AvatarPack(5000, 133, templates);
        case 5500:
            templates = buildTemplates(5500, 138);
            return new AvatarPack(5500, 138, templates);
        case 5200:
            templates = buildTemplates(5200, 135);
            return new AvatarPack(5200, 135, templates);
        case 5300:
            templates = buildTemplates(5300, 136);
            return new AvatarPack(5300, 136, templates);
        case 5400:
            templates = buildTemplates(5400, 137);
            return new AvatarPack(5400, 137, templates);
        case 5600:
            templates = buildTemplates(5600, 139);
            return new AvatarPack(5600, 139, templates);
        case 5700:
            templates = buildTemplates(5700, 140);
            return new AvatarPack(5700, 140, templates);
        case 5800:
            templates = buildTemplates(5800, 141);
            return new AvatarPack(5800, 141, templates);
        }
        return null;
    }

    /**
     * Returns wrappers for the given category ids in argument order, skipping ids with no theme in
     * the map. limit 0 means no limit; otherwise the loop stops once that many have been added.
     * Example: limit 2, ALL and ids 800, 999, 200, 1000, with 999 not in the map, gives wrappers
     * for 800 and 200.
     */
    public List<ThemeWrapper> filterThemes(Selection selection, int limit, int... categoryIds) {
        // This local list hides the themes field, so map lookups below go through getTheme.
        List<ThemeWrapper> themes = new ArrayList<ThemeWrapper>();
        for (int categoryId : categoryIds) {
            if (limit != 0 && themes.size() == limit) {
                break;
            }

            AvatarPack theme = getTheme(categoryId);
            if (theme == null) {
                continue;
            }

            switch (selection) {
                case REMOTE: {
                    // The package is looked up by the theme's getSortOrder() value, as in the
                    // other package queries here.
                    PackageInfo pack = PackageRepository.getInstance().getPackage(theme.getSortOrder());
                    if (pack.isDownloadable()) {                        
                        themes.add(new ThemeWrapper(theme));
                    }
                    break;
                }
                case NEW: {
                    // isThemeInstalled looks the theme up again; it was found non-null just above,
                    // so that lookup succeeds.
                    if (!isThemeInstalled(categoryId)) {
                        themes.add(new ThemeWrapper(theme));
                    }
                    break;
                }
                default:
                    themes.add(new ThemeWrapper(theme));
                    break;
            }
        }
        return themes;
    }
        
    /**
     * Rebuilds theme 2600 from one texture of package 100 and puts it in the map, replacing any
     * earlier 2600 entry in place. If package 100 is not installed, the theme is still registered,
     * with no templates. A null customFileName means reuse the texture saved as LAST_TEXTURE_ID.
     */
    public void addCustomTheme(String customFileName) {
        PackageInfo textureInfo = PackageRepository.getInstance().getPackage(100);
        Map<Integer, AvatarTemplate> templates = new HashMap<Integer, AvatarTemplate>();
        // Keys continue after the photo templates; for example, templateCount 9 gives keys 9 to 12
        // for the four templates below.
        int index = templateCount; 
        AvatarTemplate template;
        final String fileName;
        final int fileId;
        if (textureInfo.isInstalled()) {
            int id = AvatarsApplication.getInstance().getPreferences().getInt("LAST_TEXTURE_ID");
            if (customFileName == null) {
                TextureItem item = FlagRegistry.getInstance().getItem(id);
                // Falls back to the default texture when nothing was saved (-1) or the saved id
                // has no registry item.
                if (id == -1 || item == null) {
                    fileName = AvatarsApplication.getInstance().getDefaultTextureName();
                } else {
                    fileName = item.getName();
                }
            } else {
                fileName = customFileName;
            }

            // Adds .jpg when it is missing, for example "wood" becomes "wood.jpg", so the file
            // lookup and the photo path use the full file name.
            String name = !fileName.endsWith(".jpg") ? fileName + ".jpg" : fileName;
            
            // The saved id is the file's index within package 100 plus the first value of
            // FlagRegistry's range for that package. Saving it lets the next call with null pick
            // the same texture.
            fileId = textureInfo.findFileIndex(name) + FlagRegistry.getInstance().getRange(textureInfo.getId())[0];
            AvatarsApplication.getInstance().getPreferences().putInt("LAST_TEXTURE_ID", fileId);
            PhotoPath ph = new PhotoPath(textureInfo.getPackagePath() + textureInfo.getSku() + File.separator + name, null);

            // Four variants of the same texture photo, with different addPhoto arguments and
            // shaders, all flagged custom.
            template = new AvatarTemplate.Builder().setPackId(100).addPhoto(ph, 0, 1, -10)
                    .setThemeId(2600).setCustom(true).build();
            template.setId(index);
            templates.put(index++, template);            
            
            template = new AvatarTemplate.Builder().setPackId(100).addPhoto(ph, 0, 2, 50).
                    setThemeId(2600).setCustom(true).build();
            template.setId(index);
            templates.put(index++, template);            

            template = new AvatarTemplate.Builder().setPackId(100).addShader(2131558400, ph).
                    setThemeId(2600).setCustom(true).build();
            template.setId(index);
            templates.put(index++, template);            

            template = new AvatarTemplate.Builder().setPackId(100).setShader(90, 0).
                    addPhoto(ph, 0, 2, 50).setThemeId(2600).setCustom(true).build();
            template.setId(index);
            templates.put(index++, template);            

        }
        AvatarPack theme = new AvatarPack(2600, 100, templates);
        themes.put(2600, theme);
    }
    
    /**
     * Builds the category themes in display order and stores them, then adds themes 2400 and 2600
     * at the end. It is called from the constructor and puts into the existing map, so keys
     * already present keep their positions.
     */
    public void initThemes() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int id : categoryIds) {
            rest.add(id);
        }
        
        List<AvatarPack> result = new ArrayList<AvatarPack>();

        // Front-inserted in turn, which gives 4300, 4400, 4000 before the priority ids are
        // appended.
        addThemeToFront(4000, false, rest, result);
        addThemeToFront(4400, false, rest, result);
        addThemeToFront(4300, false, rest, result);
        
        for (int id : priorityIds) {
            rest.remove(Integer.valueOf(id));
            AvatarPack theme = createTheme(id);
            if (theme != null) {
                result.add(theme);
            }
        }
        
        // Each call goes to position 0, so these end up reversed ahead of the earlier ones: 5800,
        // 5700 and so on down to 4100, then 4300, 4400, 4000. Only 5500 to 5800 load the new flag.
        addThemeToFront(4100, false, rest, result);
        addThemeToFront(4200, false, rest, result);
        addThemeToFront(4500, false, rest, result);
        addThemeToFront(4600, false, rest, result);
        addThemeToFront(4700, false, rest, result);
        addThemeToFront(4800, false, rest, result);
        addThemeToFront(4900, false, rest, result);
        addThemeToFront(5000, false, rest, result);
    	addThemeToFront(5100, false, rest, result);
    	addThemeToFront(5200, false, rest, result);
    	addThemeToFront(5300, false, rest, result);
    	addThemeToFront(5400, false, rest, result);
    	addThemeToFront(5500, true, rest, result);
    	addThemeToFront(5600, true, rest, result);
    	addThemeToFront(5700, true, rest, result);
    	addThemeToFront(5800, true, rest, result);
        
        // Theme 100 goes first of all, without the contains check used elsewhere.
        result.add(0, createTheme(100));
        
        // Appends, in categoryIds order, any id that the steps above did not place or remove from
        // rest.
        for (int id : rest) {
            AvatarPack theme = createTheme(id);
            if (theme != null) {
                if (!result.contains(theme)) {                    
                    result.add(theme);
                }
            }
        }

        // Map order now mirrors result order.
        for (AvatarPack theme : result) {
            themes.put(theme.getId(), theme);
        }
        
        // Add photo themes
        addPhotoThemes();
        
        // Add the texture theme for the last used texture
        addCustomTheme(null);
    }

    /**
     * Returns the 0-based position of categoryId in map order by counting keys until one matches.
     * When nothing matches, the count reaches size and 0 is returned, the same as for the first
     * theme. Example: in the order initThemes builds, 100 gives 0 and 5800 gives 1.
     */
    public int indexOf(int categoryId) {
        int index = 0;
        Iterator<Integer> it = themes.keySet().iterator();
        while (it.hasNext() && it.next() != categoryId) {
            index++;
        }
        return index == themes.size() ? 0: index;
    }
    
    /**
     * Returns the live map, so callers see later updates, and any change they make alters the
     * store.
     */
    public Map<Integer, AvatarPack> getThemes() {
        return themes;
    }

    public AvatarPack getTheme(int id) {
        return themes.get(id);
    }
    
    /**
     * Themes whose package, looked up by getSortOrder(), is downloadable, in map order.
     */
    public List<AvatarPack> getRemoteThemes() {                
        List<AvatarPack> remoteThemes = new ArrayList<AvatarPack>();
        for (AvatarPack theme : themes.values()) {
            PackageInfo pack = PackageRepository.getInstance().getPackage(theme.getSortOrder());
            if (pack.isDownloadable()) {
                remoteThemes.add(theme);
            }
        }
        return remoteThemes;
    }
    
    /**
     * Keeps themes whose package exists, is or was installed, and is downloadable. Themes with no
     * package are skipped.
     */
    public List<AvatarPack> getAvailableThemes() {
        List<AvatarPack> availableThemes = new ArrayList<AvatarPack>();
        for (AvatarPack theme : themes.values()) {
            PackageInfo pack = PackageRepository.getInstance().getPackage(theme.getSortOrder());
            if (pack != null) {
                if (pack.isInstalled() || pack.isWasInstalled()) {
                    if (pack.isDownloadable()) {
                        availableThemes.add(theme);                  
                    }
                }
            }
        }

        return availableThemes;
    }

    /**
     * Rebuilds the templates of the first theme, in map order, whose getSortOrder() equals packId,
     * and only for home packages. The loop ends at that first match either way, and the put keeps
     * the key's position.
     */
    public void refreshTheme(int packId) {
        for (AvatarPack theme : themes.values()) {
            if (theme.getSortOrder() != packId) {
                continue;
            }

            if (PackageRepository.isHomePackage(packId)) {
                Map<Integer, AvatarTemplate> templates = buildTemplates(theme.getId(), packId);
                theme.setTemplates(templates);
                themes.put(theme.getId(), theme);
            }

            break;

        }
    }

    /**
     * Ids of getAvailableThemes, in the same order.
     */
    public List<Integer> getAvailableIds() {
        List<AvatarPack> allThemes = getAvailableThemes();
        List<Integer> ids = new ArrayList<Integer>(allThemes.size());
        for (int i = 0; i < allThemes.size(); i++) {
            ids.add(allThemes.get(i).getId());
        }
        return ids;
    }
    
    /**
     * Callers pass an id that is in the map, as filterThemes does after its getTheme check.
     */
    public boolean isThemeInstalled(int id) {
        AvatarPack theme = getTheme(id);
        PackageInfo pack = PackageRepository.getInstance().getPackage(theme.getSortOrder());
        return pack.isInstalled();
    }
    
    /**
     * Compares getSortOrder() with the argument rather than with the map key, and returns the
     * first match in map order, or null.
     */
    public AvatarPack findThemeByCategory(int categoryId) {
        for (AvatarPack theme : themes.values()) {
            if (theme.getSortOrder() == categoryId) {
                return theme;
            }
        }
        return null;
    }
}
