/*
 * Client screen for searching and browsing remembered container contents. Results appear as a
 * scrollable list of cards inside a centred panel, and each card shows an item grid and an
 * optional per-container whitelist section. Every search edit calls refreshResults, which bumps
 * loadGeneration, resets paging and queues work on one daemon loader thread. Each loaded result
 * comes back through executeOnClient and is dropped if its generation is stale. Pages of PAGE_SIZE
 * rows are appended as the view nears the bottom, and the live player inventory and cached ender
 * chest are re-inserted at the top each time. Clicks go through SearchResultCardHitTest, which
 * uses the drawing's layout constants, and drive locator waypoints, query shortcuts, collapse,
 * forget and stored whitelist edits.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;
import com.dalnetro.storage.SearchResult;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Widgets are created in init, and all card geometry is computed on demand from the results list
 * and scrollOffset. Drawing, scrolling and hit testing therefore always agree as long as they
 * share cardHeight and the layout constants.
 */
final class DalneTroSearchScreen extends Screen {
    /**
     * Horizontal layout is relative to panelX(), the left edge of this 360-pixel panel. Inner
     * content spans PANEL_WIDTH - 2 * PANEL_MARGIN = 336 pixels.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_Y = 18;
    private static final int PANEL_MARGIN = 12;
    private static final int TITLE_Y_OFFSET = 6;
    private static final int LOCATOR_MODE_BUTTON_WIDTH = 104;
    private static final int HIGHLIGHT_ALL_BUTTON_WIDTH = 90;
    private static final int WHITELIST_HIGHLIGHT_BUTTON_WIDTH = 118;
    private static final int REMOVE_WAYPOINT_BUTTON_WIDTH = 112;
    private static final int CONTROL_ROW_HEIGHT = 16;
    private static final int SEARCH_BOX_Y_OFFSET = 18;
    private static final int SEARCH_BOX_HEIGHT = 20;
    private static final int CONTROL_ROW_Y_OFFSET = 44;
    private static final int SECOND_CONTROL_ROW_Y_OFFSET = 64;
    private static final int HEADER_BOTTOM_PADDING = 8;
    /**
     * The header ends below the second control row: 64 + 16 + 8 = 88. The card list therefore
     * starts at LIST_TOP = 18 + 88 = 106.
     */
    private static final int HEADER_HEIGHT =
        SECOND_CONTROL_ROW_Y_OFFSET + CONTROL_ROW_HEIGHT + HEADER_BOTTOM_PADDING;
    private static final int SEARCH_BOX_MAX_LENGTH = 2048;
    private static final int CLEAR_SEARCH_BUTTON_WIDTH = 18;
    private static final int CLEAR_SEARCH_BUTTON_GAP = 2;
    private static final int LIST_TOP = PANEL_Y + HEADER_HEIGHT;
    private static final int LIST_BOTTOM_MARGIN = 28;
    private static final int CARD_GAP = 8;
    private static final int CARD_PADDING = 8;
    private static final int CARD_HEADER_HEIGHT = 30;
    /**
     * A collapsed card keeps only its 30-pixel header with title, detail line and header buttons.
     */
    private static final int COLLAPSED_CARD_HEIGHT = CARD_HEADER_HEIGHT;
    private static final int COLLAPSE_BUTTON_SIZE = 14;
    private static final int COLLAPSE_BUTTON_RIGHT_PADDING = 6;
    private static final int COLLAPSE_BUTTON_TOP_PADDING = 5;
    private static final int FORGET_BUTTON_WIDTH = 18;
    private static final int FORGET_BUTTON_HEIGHT = 14;
    /**
     * Header buttons sit right to left with 4-pixel gaps. Collapse is 6 from the card edge, forget
     * at 6 + 14 + 4 = 24, and the whitelist button at 24 + 18 + 4 = 46.
     */
    private static final int FORGET_BUTTON_RIGHT_PADDING = COLLAPSE_BUTTON_RIGHT_PADDING
        + COLLAPSE_BUTTON_SIZE
        + 4;
    private static final int FORGET_BUTTON_TOP_PADDING = 5;
    private static final int WHITELIST_BUTTON_WIDTH = 18;
    private static final int WHITELIST_BUTTON_HEIGHT = 14;
    private static final int WHITELIST_BUTTON_RIGHT_PADDING =
        FORGET_BUTTON_RIGHT_PADDING + FORGET_BUTTON_WIDTH + 4;
    private static final int WHITELIST_BUTTON_TOP_PADDING = 5;
    private static final int WHITELIST_ROW_HEIGHT = 18;
    private static final int WHITELIST_QUERY_BOX_HEIGHT = 18;
    private static final int WHITELIST_SECTION_TOP_PADDING = 6;
    private static final int WHITELIST_SECTION_BOTTOM_PADDING = 4;
    private static final int SLOT_SIZE = 18;
    /**
     * Each repository page asks for PAGE_SIZE rows. Another page is requested once at most
     * LOAD_MORE_THRESHOLD pixels of content remain below the visible list.
     */
    private static final int PAGE_SIZE = 100;
    private static final int LOAD_MORE_THRESHOLD = 120;
    private static final int LOAD_MORE_ROW_HEIGHT = 18;
    private static final Identifier BUTTON_SPRITE = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier BUTTON_HIGHLIGHTED_SPRITE =
        Identifier.withDefaultNamespace("widget/button_highlighted");
    /**
     * The zone is the JVM default, fixed when the class loads. Locale.ROOT keeps the digits and
     * separators independent of the user's language.
     */
    private static final DateTimeFormatter TIME_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    private final StorageRepository repository;
    /**
     * Holds collapse state for container cards by scope. The player inventory card uses
     * playerInventoryCollapsed instead.
     */
    private final CollapsedSearchResultStore collapsedSearchResults;
    private final String worldKey;
    private final LocatorTargetController locatorTargets;
    private final String initialQuery;
    private final Consumer<String> queryChanged;
    /**
     * Receives scopes that just stopped being a usable target, so the owner can pick another
     * locator waypoint.
     */
    private final Consumer<List<StorageScope>> selectNextLocator;
    private final Runnable repositoryChanged;
    /**
     * When non-null, only this one container is loaded and paging never runs.
     */
    private final StorageScope focusedScope;
    /**
     * Cards in display order. Card positions, hit tests, scroll bounds and the floating whitelist
     * box all walk this list.
     */
    private final List<InventorySearchResult> results = new ArrayList<>();
    /**
     * A single thread runs tasks in submission order, so cleanup writes, forgets and page queries
     * never overlap and a forget runs before any later page query.
     */
    private final ExecutorService loader;
    private EditBox searchBox;
    private Button locatorModeButton;
    private Button highlightAllButton;
    private Button whitelistHighlightButton;
    private Button removeWaypointButton;
    private Button clearSearchButton;
    private EditBox whitelistQueryBox;
    /**
     * Scope of the card whose whitelist query the floating edit box is editing. It is null
     * whenever the box is hidden.
     */
    private StorageScope whitelistQueryBoxScope;
    /**
     * loadError replaces the whole list. loadMoreError is drawn as an extra row after the last
     * card while already loaded cards stay.
     */
    private String loadError;
    private String loadMoreError;
    /**
     * In browse mode pages list whole containers; otherwise pages list item matches for the query.
     */
    private boolean browseMode = true;
    /**
     * Together with loadingMore this gates paging: a page is requested only when more rows exist
     * and no request is in flight.
     */
    private boolean hasMoreResults;
    private boolean loadingMore;
    /**
     * Kept only for the life of this screen, unlike container collapse state, which lives in
     * collapsedSearchResults.
     */
    private boolean playerInventoryCollapsed;
    /**
     * Persisted set of scopes whose non-empty whitelist section the user closed. It is read once
     * in the constructor and updated alongside repository writes.
     */
    private final Set<StorageScope> hiddenWhitelistScopes = new HashSet<>();
    /**
     * Session-only set of scopes with an empty whitelist query whose section the user opened.
     * Empty whitelists otherwise start closed.
     */
    private final Set<StorageScope> shownEmptyWhitelistScopes = new HashSet<>();
    /**
     * Repository offset of the next page. It is lowered for rows removed locally by forget or
     * stale pruning, so later rows that shift down are not skipped.
     */
    private int nextOffset;
    /**
     * Counts forgets made while a page request was in flight. That page's next offset was computed
     * before them, so applyPageLoadResult subtracts this too.
     */
    private int forgottenWhilePageLoads;
    private int scrollOffset;
    /**
     * Query of the current refresh. Page requests capture it, so every page of one refresh uses
     * the same query.
     */
    private String currentNormalizedQuery = "";
    /**
     * Player position captured at refresh time and reused for every page of that refresh. Later
     * pages therefore use the same reference as the first, even after the player moves.
     */
    private StorageRepository.DistanceReference pagingReference;
    // Bumped on every refresh and on close so that stale background loads are discarded.
    private volatile int loadGeneration;

    /**
     * Opens the screen over all remembered containers of the world, with no focused scope.
     */
    DalneTroSearchScreen(
        StorageRepository repository,
        CollapsedSearchResultStore collapsedSearchResults,
        String worldKey,
        LocatorTargetController locatorTargets,
        String initialQuery,
        Consumer<String> queryChanged,
        Consumer<List<StorageScope>> selectNextLocator,
        Runnable repositoryChanged
    ) {
        this(
            repository,
            collapsedSearchResults,
            worldKey,
            locatorTargets,
            initialQuery,
            queryChanged,
            selectNextLocator,
            repositoryChanged,
            null
        );
    }

    DalneTroSearchScreen(
        StorageRepository repository,
        CollapsedSearchResultStore collapsedSearchResults,
        String worldKey,
        LocatorTargetController locatorTargets,
        String initialQuery,
        Consumer<String> queryChanged,
        Consumer<List<StorageScope>> selectNextLocator,
        Runnable repositoryChanged,
        StorageScope focusedScope
    ) {
        super(Component.translatable("screen.dalnetro.search"));
        this.repository = repository;
        this.collapsedSearchResults = collapsedSearchResults;
        this.worldKey = worldKey;
        this.locatorTargets = locatorTargets;
        // A null query becomes empty; init calls isEmpty and setValue on this field.
        this.initialQuery = initialQuery == null ? "" : initialQuery;
        this.queryChanged = queryChanged;
        this.selectNextLocator = selectNextLocator;
        // A no-op default lets notifyRepositoryChanged hand it to the client thread without a null
        // check.
        this.repositoryChanged = repositoryChanged == null ? () -> {} : repositoryChanged;
        this.focusedScope = focusedScope;
        // If reading the hidden scopes fails, the set stays empty and every non-empty whitelist
        // section starts open.
        try {
            hiddenWhitelistScopes.addAll(repository.hiddenContainerWhitelistScopes(worldKey));
        } catch (IOException ignored) {
        }
        // A daemon thread, so a queued or running load does not keep the JVM alive; removed()
        // shuts the executor down.
        this.loader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "DalneTro Search Loader");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Builds two control rows, the search box with its clear button and a hidden whitelist edit
     * box. It syncs the button states and then starts the first load.
     */
    @Override
    protected void init() {
        int panelX = panelX();

        // Cycling the mode re-checks the active waypoint against loaded cards, since the new mode
        // can remove it.
        locatorModeButton = Button.builder(
            locatorModeLabel(),
            button -> {
                locatorTargets.cycleMode();
                evaluateAutoRemoveAgainstLoadedResults();
                syncLocatorModeButton();
                syncRemoveWaypointButton();
            }
        )
            .bounds(
                panelX + PANEL_MARGIN,
                PANEL_Y + CONTROL_ROW_Y_OFFSET,
                LOCATOR_MODE_BUTTON_WIDTH,
                CONTROL_ROW_HEIGHT
            )
            .tooltip(locatorModeTooltip())
            .build();
        addRenderableWidget(locatorModeButton);

        // Placed 6 pixels right of the locator button: panelX + 12 + 104 + 6 = panelX + 122.
        highlightAllButton = Button.builder(
            highlightAllLabel(),
            button -> {
                locatorTargets.toggleHighlightAllMatchingEnabled();
                syncHighlightAllButton();
            }
        )
            .bounds(
                panelX + PANEL_MARGIN
                    + LOCATOR_MODE_BUTTON_WIDTH
                    + 6,
                PANEL_Y + CONTROL_ROW_Y_OFFSET,
                HIGHLIGHT_ALL_BUTTON_WIDTH,
                CONTROL_ROW_HEIGHT
            )
            .tooltip(highlightAllTooltip())
            .build();
        addRenderableWidget(highlightAllButton);

        // Starts at 122 + 90 + 6 = 218 and ends at 336, inside the panel's 348-pixel inner right
        // edge.
        whitelistHighlightButton = Button.builder(
            whitelistHighlightLabel(),
            button -> {
                locatorTargets.toggleWhitelistHighlightingEnabled();
                syncWhitelistHighlightButton();
            }
        )
            .bounds(
                panelX + PANEL_MARGIN
                    + LOCATOR_MODE_BUTTON_WIDTH
                    + 6
                    + HIGHLIGHT_ALL_BUTTON_WIDTH
                    + 6,
                PANEL_Y + CONTROL_ROW_Y_OFFSET,
                WHITELIST_HIGHLIGHT_BUTTON_WIDTH,
                CONTROL_ROW_HEIGHT
            )
            .tooltip(whitelistHighlightTooltip())
            .build();
        addRenderableWidget(whitelistHighlightButton);

        // Right-aligned on the second row at panelX + 360 - 12 - 112 = panelX + 236.
        // syncRemoveWaypointButton shows it only while a waypoint is active.
        removeWaypointButton = Button.builder(
            Component.translatable("screen.dalnetro.remove_waypoint"),
            button -> {
                locatorTargets.clear();
                syncRemoveWaypointButton();
            }
        )
            .bounds(
                panelX + PANEL_WIDTH - PANEL_MARGIN - REMOVE_WAYPOINT_BUTTON_WIDTH,
                PANEL_Y + SECOND_CONTROL_ROW_Y_OFFSET,
                REMOVE_WAYPOINT_BUTTON_WIDTH,
                CONTROL_ROW_HEIGHT
            )
            .build();
        addRenderableWidget(removeWaypointButton);

        // The box starts narrower when there is an initial query, because the clear button is then
        // visible: 336 - (18 + 2) = 316.
        searchBox = new EditBox(
            font,
            panelX + PANEL_MARGIN,
            PANEL_Y + SEARCH_BOX_Y_OFFSET,
            searchBoxWidth(!initialQuery.isEmpty()),
            SEARCH_BOX_HEIGHT,
            Component.translatable("screen.dalnetro.search_box")
        );
        searchBox.setMaxLength(SEARCH_BOX_MAX_LENGTH);
        // The value is set before the responder is attached, so this does not start a load; the
        // refreshResults call at the end of init does.
        searchBox.setValue(initialQuery);
        // Each edit reports the raw text outward, restarts loading from page one and shows or
        // hides the clear button.
        searchBox.setResponder(query -> {
            queryChanged.accept(query);
            refreshResults(query);
            syncClearSearchButton();
        });
        addRenderableWidget(searchBox);

        // Placed at panelX + 330, two pixels right of the shortened search box, which ends at
        // panelX + 12 + 316.
        clearSearchButton = Button.builder(
            Component.literal("x"),
            button -> clearSearch()
        )
            .bounds(
                panelX + PANEL_WIDTH - PANEL_MARGIN - CLEAR_SEARCH_BUTTON_WIDTH,
                PANEL_Y + SEARCH_BOX_Y_OFFSET,
                CLEAR_SEARCH_BUTTON_WIDTH,
                SEARCH_BOX_HEIGHT
            )
            .tooltip(Tooltip.create(
                Component.translatable("screen.dalnetro.clear_search")
            ))
            .build();
        addRenderableWidget(clearSearchButton);

        // Hidden until a card's whitelist query is focused; then moved over that card.
        whitelistQueryBox = new EditBox(
            font,
            panelX + PANEL_MARGIN,
            PANEL_Y,
            PANEL_WIDTH - PANEL_MARGIN * 2,
            WHITELIST_QUERY_BOX_HEIGHT,
            Component.translatable("screen.dalnetro.search_box")
        );
        whitelistQueryBox.setMaxLength(SEARCH_BOX_MAX_LENGTH);
        whitelistQueryBox.setHint(Component.translatable("screen.dalnetro.search_box"));
        whitelistQueryBox.visible = false;
        // Every keystroke in this box is stored as the whitelist query of the card it floats over.
        whitelistQueryBox.setResponder(this::updateFocusedWhitelistQuery);
        addRenderableWidget(whitelistQueryBox);

        // Cursor at the start with the highlight at the end selects the whole initial query, so
        // typing replaces it.
        searchBox.setCursorPosition(0);
        searchBox.setHighlightPos(searchBox.getValue().length());
        // Synced before the first frame so labels, tooltips and visibility match the controller
        // right away.
        syncLocatorModeButton();
        syncHighlightAllButton();
        syncWhitelistHighlightButton();
        syncRemoveWaypointButton();
        syncClearSearchButton();

        refreshResults(searchBox.getValue());
    }

    @Override
    protected void setInitialFocus() {
        if (searchBox != null) {
            setInitialFocus(searchBox);
        }
    }

    /**
     * Buttons are re-synced every frame, so labels and visibility follow the controller whatever
     * changed it. Then the panel, title and clipped card list are drawn, the whitelist box is
     * placed, and widgets draw.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        syncLocatorModeButton();
        syncHighlightAllButton();
        syncWhitelistHighlightButton();
        syncRemoveWaypointButton();
        syncClearSearchButton();

        int panelX = panelX();
        int panelY = PANEL_Y;
        // The panel leaves PANEL_Y pixels at both top and bottom of the window.
        int panelHeight = height - PANEL_Y * 2;
        graphics.fill(
            panelX,
            panelY,
            panelX + PANEL_WIDTH,
            panelY + panelHeight,
            0xD80F1117
        );
        graphics.outline(
            panelX,
            panelY,
            PANEL_WIDTH,
            panelHeight,
            0xFF596170
        );
        graphics.text(
            font,
            title,
            panelX + PANEL_MARGIN,
            panelY + TITLE_Y_OFFSET,
            0xFFB8C0CC,
            false
        );

        int listTop = LIST_TOP;
        int listBottom = height - LIST_BOTTOM_MARGIN;
        // Clips to the list area, so cards scrolled partly out are cut at LIST_TOP and at height -
        // 28.
        graphics.enableScissor(
            panelX + CARD_PADDING,
            listTop,
            panelX + PANEL_WIDTH - CARD_PADDING,
            listBottom
        );

        // A load error replaces the list entirely. An empty list shows a message chosen by whether
        // the query is a browse query.
        if (loadError != null) {
            graphics.text(
                font,
                loadError,
                panelX + PANEL_MARGIN,
                listTop + CARD_PADDING,
                0xffff7777,
                false
            );
        } else if (results.isEmpty()) {
            String emptyMessage =
                browseMode ? "No remembered containers" : "No matching remembered items";
            graphics.text(
                font,
                emptyMessage,
                panelX + PANEL_MARGIN,
                listTop + CARD_PADDING,
                0xFFB8C0CC,
                false
            );
        } else {
            // Cards stack down from LIST_TOP minus scrollOffset. Only cards overlapping the
            // visible band are drawn, but y advances for every card so later positions stay right.
            int y = listTop - scrollOffset;
            for (int index = 0; index < results.size(); index++) {
                InventorySearchResult result = results.get(index);
                int cardHeight = cardHeight(result);
                if (y + cardHeight >= listTop && y <= listBottom) {
                    renderResult(
                        graphics,
                        result,
                        index,
                        panelX + PANEL_MARGIN,
                        y,
                        PANEL_WIDTH - PANEL_MARGIN * 2
                    );
                }
                y += cardHeight + CARD_GAP;
            }
            // After the loop y is just below the last card's gap, so the error row appears only
            // when that spot is on screen.
            if (loadMoreError != null && y >= listTop && y <= listBottom) {
                graphics.text(
                    font,
                    loadMoreError,
                    panelX + PANEL_MARGIN,
                    y + LOAD_MORE_ROW_HEIGHT / 4,
                    0xffff7777,
                    false
                );
            }
        }

        graphics.disableScissor();
        // Runs after the cards and before super draws the widgets, so the floating whitelist box
        // sits over its card in this same frame.
        syncWhitelistQueryBox();
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Runs every frame. If the loaded cards are shorter than the viewport, further pages are
        // requested until the list fills or runs out.
        loadMoreIfNearBottom();
    }

    /**
     * Scrolls 18 pixels per wheel notch, clamped to 0..totalResultsHeight - resultListHeight. For
     * example, total 500, list 106, offset 390 and amount -1 gives 408, clamped to 394.
     */
    @Override
    public boolean mouseScrolled(
        double mouseX,
        double mouseY,
        double horizontalAmount,
        double verticalAmount
    ) {
        int maxScroll = Math.max(0, totalResultsHeight() - resultListHeight());
        scrollOffset = Math.max(
            0,
            Math.min(maxScroll, scrollOffset - (int) (verticalAmount * SLOT_SIZE))
        );
        loadMoreIfNearBottom();
        // The scroll is always consumed, so no widget underneath receives it.
        return true;
    }

    /**
     * Clicks inside the visible whitelist edit box go to the widgets first. Otherwise the card
     * under the box would take the click and the box could not be edited.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (whitelistQueryBox != null
            && whitelistQueryBox.visible
            && isInside(
                whitelistQueryBox.getX(),
                whitelistQueryBox.getY(),
                whitelistQueryBox.getWidth(),
                whitelistQueryBox.getHeight(),
                event.x(),
                event.y()
            )) {
            return super.mouseClicked(event, doubleClick);
        }

        // A click on a card is handled here and consumed. Clicks elsewhere reach the control
        // buttons and search box.
        Optional<SearchResultCardHitTest.Target> target = resultTargetAt(event.x(), event.y());
        if (target.isPresent()) {
            handleResultClick(target.get(), event);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Dispatches on the hit target type in a fixed order. Each branch returns, so one click does
     * at most one action. Card indexes outside results are ignored.
     */
    private void handleResultClick(SearchResultCardHitTest.Target target, MouseButtonEvent event) {
        if (target.cardIndex() < 0 || target.cardIndex() >= results.size()) {
            return;
        }
        if (target.type() == SearchResultCardHitTest.TargetType.COLLAPSE_BUTTON) {
            // Only a left click toggles collapse. The scroll offset is then clamped because the
            // total list height changed.
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                InventorySearchResult result = results.get(target.cardIndex());
                setCollapsed(result, !isCollapsed(result));
                clampScrollOffset();
            }
            return;
        }
        if (target.type() == SearchResultCardHitTest.TargetType.FORGET_BUTTON) {
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                forgetResult(target.cardIndex());
            }
            return;
        }
        if (target.type() == SearchResultCardHitTest.TargetType.WHITELIST_BUTTON) {
            // Ctrl with left or right click copies this card's whitelist query into the search
            // box. A left click without Ctrl opens or closes the whitelist section.
            if (isControlDown(event)
                && (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                    || event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
                searchWhitelistedItems(target.cardIndex());
                return;
            }
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                toggleWhitelistExpanded(results.get(target.cardIndex()));
                clampScrollOffset();
            }
            return;
        }
        if (target.type() == SearchResultCardHitTest.TargetType.OCCUPIED_SLOT) {
            // With Alt, or Command on macOS, the clicked item becomes a term in this card's
            // whitelist query. Right click passes negative = true, and Shift uses the item's
            // creative category path instead of its id.
            if ((event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                    || event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                && isWhitelistModifierDown(event)) {
                // slotIndex is an OptionalInt. stream, findFirst and flatMap turn it into the item
                // stored in that slot, or nothing when no item is recorded there.
                target.slotIndex()
                    .stream()
                    .mapToObj(slotIndex -> itemAt(target.cardIndex(), slotIndex))
                    .findFirst()
                    .flatMap(item -> item)
                    .ifPresent(item -> appendWhitelistSearchTerm(
                        target.cardIndex(),
                        item,
                        event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT,
                        event.hasShiftDown()
                    ));
                return;
            }
            // Without the whitelist modifier, the same clicks append the term to the main search
            // box instead.
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                || event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                target.slotIndex()
                    .stream()
                    .mapToObj(slotIndex -> itemAt(target.cardIndex(), slotIndex))
                    .findFirst()
                    .flatMap(item -> item)
                    .ifPresent(item -> appendItemSearchTerm(
                        item,
                        event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT,
                        event.hasShiftDown()
                    ));
            }
            return;
        }
        if (target.type() == SearchResultCardHitTest.TargetType.CARD) {
            // A right click on a listed whitelist item passes include = false for that item to the
            // card's whitelist query. A right click elsewhere on the card does nothing.
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                whitelistItemAt(target.cardIndex(), event.x(), event.y())
                    .ifPresent(item -> toggleResultWhitelistItem(target.cardIndex(), item, false));
                return;
            }
            if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                return;
            }
            // Plain left clicks on the query box or on the word Whitelist are checked before card
            // selection. A left click with any modifier falls through to selectResultCard.
            if (isPlainClick(event) && isWhitelistQueryAt(target.cardIndex(), event.x(), event.y())) {
                focusWhitelistQuery(target.cardIndex());
                return;
            }
            if (isPlainClick(event) && isWhitelistTitleAt(target.cardIndex(), event.x(), event.y())) {
                searchWhitelistedItems(target.cardIndex());
                return;
            }
            selectResultCard(target.cardIndex(), event.hasShiftDown());
        }
    }

    /**
     * Shift-click toggles the container's exclusion term in the query. A plain click first removes
     * any exclusion, then makes this container the locator target. Cards that cannot be waypoints
     * ignore both.
     */
    private void selectResultCard(int index, boolean shiftDown) {
        InventorySearchResult result = results.get(index);
        if (!result.waypointEligible()) {
            return;
        }
        if (shiftDown) {
            toggleContainerExclusion(result);
            return;
        }
        // Rewriting the search box runs its responder, so this restarts loading before the locator
        // selection below.
        if (isContainerExcluded(result)) {
            applySearchQueryShortcut(
                SearchQueryShortcut.removeContainerExclusion(
                    searchBox.getValue(),
                    result.container().scope()
                )
            );
        }
        locatorTargets.select(
            result.container().scope(),
            result.container().containerType(),
            resultTitle(result)
        );
        syncRemoveWaypointButton();
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Bumping the generation makes running tasks discard their results. shutdownNow drops
        // queued tasks, and any later execute call throws RejectedExecutionException, which every
        // submitter catches.
        loadGeneration++;
        loader.shutdownNow();
        super.removed();
    }

    /**
     * Draws one card at (x, y). Colours depend on state, with excluded taking precedence over
     * active. Then come header text, header buttons and the hover tooltip, and the grid and
     * whitelist section unless the card is collapsed.
     */
    private void renderResult(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int index,
        int x,
        int y,
        int width
    ) {
        int height = cardHeight(result);
        boolean excluded = isContainerExcluded(result);
        boolean collapsed = isCollapsed(result);
        // A card is drawn active only when it can be a waypoint, is not excluded by the query, and
        // is the locator's current target.
        boolean active = result.waypointEligible()
            && !excluded
            && locatorTargets.isActive(result.container().scope());
        graphics.fill(
            x,
            y,
            x + width,
            y + height,
            excluded ? 0xFF14161B : active ? 0xFF132630 : 0xFF181C24
        );
        graphics.outline(
            x,
            y,
            width,
            height,
            excluded ? 0xFF262B33 : active ? 0xFF4AD7FF : 0xFF343B48
        );
        if (active) {
            graphics.outline(
                x + 1,
                y + 1,
                width - 2,
                height - 2,
                0x884AD7FF
            );
        }

        String titleLine = resultTitle(result);
        String detailLine = resultDetail(result);
        DistanceLabel distanceLabel = distanceLabel(result);
        int distanceWidth = distanceLabel == null ? 0 : font.width(distanceLabel.text());
        int headerRightReserved = headerRightReserved(result);
        // Title space is width - 12 - reserved without a distance, or width - 18 - reserved -
        // distanceWidth with one. For example, width 336, reserved 68 and a 60-pixel label leave
        // 190 pixels.
        int titleWidth = distanceLabel == null
            ? width - 12 - headerRightReserved
            : width - 18
                - headerRightReserved
                - distanceWidth;
        int titleColor = excluded ? 0xFF777D87 : 0xffffffff;
        int detailColor = excluded ? 0xFF646A74 : 0xFFB8C0CC;
        graphics.text(
            font,
            trimToWidth(titleLine, Math.max(0, titleWidth)),
            x + CARD_PADDING - 2,
            y + 6,
            titleColor,
            false
        );
        if (distanceLabel != null) {
            // The distance is right-aligned just left of the header buttons, at x + width - 6 -
            // reserved - distanceWidth.
            graphics.text(
                font,
                distanceLabel.text(),
                x + width - 6 - headerRightReserved - distanceWidth,
                y + 6,
                excluded ? 0xFF646A74 : distanceLabel.color(),
                false
            );
        }
        graphics.text(
            font,
            trimToWidth(detailLine, width - 12 - headerRightReserved),
            x + CARD_PADDING - 2,
            y + 18,
            detailColor,
            false
        );
        renderCollapseButton(graphics, result, x, y, width, excluded);
        renderForgetButton(graphics, result, x, y, width, excluded);
        renderWhitelistButton(graphics, result, x, y, width, excluded);
        setCardActionTooltip(graphics, result, index, excluded);

        if (collapsed) {
            return;
        }

        renderInventoryGrid(graphics, result, x, y + CARD_HEADER_HEIGHT, width, excluded);
        // The whitelist section starts below the grid plus 6 / 3 = 2 pixels. isWhitelistTitleAt,
        // whitelistQueryBoxBounds and whitelistItemIndexAt repeat this arithmetic, so they must
        // change together with it.
        int whitelistY = y + CARD_HEADER_HEIGHT
            + InventorySearchResults.layoutFor(result.container()).rows() * SLOT_SIZE
            + WHITELIST_SECTION_TOP_PADDING / 3;
        renderWhitelistSection(graphics, result, x, whitelistY, width, excluded);
    }

    /**
     * Card buttons are drawn here with the vanilla button sprites, not as widgets, so they move
     * with scrollOffset and are clipped with the list. Their clicks come from the hit test.
     */
    private void renderNativeButton(
        GuiGraphicsExtractor graphics,
        int x,
        int y,
        int width,
        int height,
        Component label
    ) {
        boolean hovered = isMouseInside(x, y, width, height);
        Identifier sprite = hovered ? BUTTON_HIGHLIGHTED_SPRITE : BUTTON_SPRITE;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, width, height);
        // Centring rounds up: (width - textWidth + 1) / 2. For example, width 14 and text width 5
        // gives an offset of 5.
        int labelX = x + (width - font.width(label) + 1) / 2;
        int labelY = y + (height - font.lineHeight + 1) / 2;
        graphics.text(font, label, labelX, labelY, 0xffffffff, true);
    }

    private void renderCollapseButton(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int x,
        int y,
        int width,
        boolean excluded
    ) {
        // Every card has this button, 6 pixels from its right edge. The label shows + while the
        // card is collapsed.
        int buttonX = x + width - COLLAPSE_BUTTON_RIGHT_PADDING - COLLAPSE_BUTTON_SIZE;
        int buttonY = y + COLLAPSE_BUTTON_TOP_PADDING;
        renderNativeButton(
            graphics,
            buttonX,
            buttonY,
            COLLAPSE_BUTTON_SIZE,
            COLLAPSE_BUTTON_SIZE,
            Component.literal(isCollapsed(result) ? "+" : "-")
        );
    }

    private void renderForgetButton(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int x,
        int y,
        int width,
        boolean excluded
    ) {
        // The player inventory card has no forget button; canForget excludes only that source.
        if (!canForget(result)) {
            return;
        }
        int buttonX = x + width - FORGET_BUTTON_RIGHT_PADDING - FORGET_BUTTON_WIDTH;
        int buttonY = y + FORGET_BUTTON_TOP_PADDING;
        boolean hovered = isMouseInside(buttonX, buttonY, FORGET_BUTTON_WIDTH, FORGET_BUTTON_HEIGHT);
        renderNativeButton(
            graphics,
            buttonX,
            buttonY,
            FORGET_BUTTON_WIDTH,
            FORGET_BUTTON_HEIGHT,
            Component.literal("\u2620")
        );
        if (hovered) {
            graphics.setComponentTooltipForNextFrame(
                font,
                List.of(Component.translatable("screen.dalnetro.forget_container.tooltip")),
                mouseX(),
                mouseY()
            );
        }
    }

    private void renderWhitelistButton(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int x,
        int y,
        int width,
        boolean excluded
    ) {
        // The player inventory card has no whitelist, so no button is drawn for it.
        if (!canShowWhitelist(result)) {
            return;
        }
        int buttonX = x + width - WHITELIST_BUTTON_RIGHT_PADDING - WHITELIST_BUTTON_WIDTH;
        int buttonY = y + WHITELIST_BUTTON_TOP_PADDING;
        renderNativeButton(
            graphics,
            buttonX,
            buttonY,
            WHITELIST_BUTTON_WIDTH,
            WHITELIST_BUTTON_HEIGHT,
            Component.literal("\u2630")
        );
        if (isMouseInside(buttonX, buttonY, WHITELIST_BUTTON_WIDTH, WHITELIST_BUTTON_HEIGHT)) {
            graphics.setComponentTooltipForNextFrame(
                font,
                List.of(
                    Component.translatable("screen.dalnetro.search_whitelist.toggle_tooltip"),
                    Component.translatable("screen.dalnetro.search_whitelist.search_tooltip")
                ),
                mouseX(),
                mouseY()
            );
        }
    }

    private void renderWhitelistSection(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int x,
        int y,
        int width,
        boolean excluded
    ) {
        // Items listed come from this container's own items filtered by the whitelist query, one
        // per item id.
        if (!isWhitelistExpanded(result)) {
            return;
        }
        List<RememberedItem> items = sortedWhitelistItems(result);
        int mutedColor = excluded ? 0xFF646A74 : 0xFFB8C0CC;
        // Rows from the top are the title, the query box (or the live edit box over it), then an
        // item grid or the empty message.
        int rowY = y + WHITELIST_SECTION_TOP_PADDING;
        graphics.text(
            font,
            "Whitelist",
            x + CARD_PADDING - 2,
            rowY + (WHITELIST_ROW_HEIGHT - font.lineHeight) / 2,
            mutedColor,
            false
        );
        rowY += WHITELIST_ROW_HEIGHT;
        renderWhitelistQueryBox(graphics, result, x + CARD_PADDING - 2, rowY, width - CARD_PADDING * 2 + 4, excluded);
        rowY += WHITELIST_QUERY_BOX_HEIGHT;
        if (items.isEmpty()) {
            graphics.text(
                font,
                "No whitelisted items",
                x + CARD_PADDING - 2,
                rowY + (WHITELIST_ROW_HEIGHT - font.lineHeight) / 2,
                mutedColor,
                false
            );
            return;
        }

        // At the usual card width this is (336 - 12) / 18 = 18 items per row.
        int columns = whitelistItemColumns(width);
        for (int index = 0; index < items.size(); index++) {
            int itemX = x + CARD_PADDING - 2 + (index % columns) * SLOT_SIZE;
            int itemY = rowY + (index / columns) * SLOT_SIZE;
            renderItem(graphics, items.get(index), itemX, itemY, excluded);
        }
    }

    private void renderWhitelistQueryBox(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int x,
        int y,
        int width,
        boolean excluded
    ) {
        // While the edit box is shown over this card it draws itself, so the static box is
        // skipped.
        if (isFocusedWhitelistQuery(result)) {
            return;
        }
        graphics.fill(x, y, x + width, y + WHITELIST_QUERY_BOX_HEIGHT, excluded ? 0xFF101218 : 0xFF0F131A);
        graphics.outline(x, y, width, WHITELIST_QUERY_BOX_HEIGHT, excluded ? 0xFF262B33 : 0xFF343B48);
        String query = result.whitelistQuery();
        // An empty query shows a placeholder in a muted colour instead of blank space.
        String text = query.isEmpty() ? "Whitelist search" : query;
        graphics.text(
            font,
            trimToWidth(text, width - 8),
            x + 4,
            y + 5,
            query.isEmpty() ? 0xFF646A74 : excluded ? 0xFF777D87 : 0xFFE5EAF2,
            false
        );
    }

    private void renderInventoryGrid(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int x,
        int y,
        int width,
        boolean excluded
    ) {
        InventorySearchResults.InventoryLayout layout =
            InventorySearchResults.layoutFor(result.container());
        // Map for lookup by slot index. If two items share a slot, the later one in the list wins.
        Map<Integer, RememberedItem> itemsBySlot = new HashMap<>();
        for (RememberedItem item : result.container().items()) {
            itemsBySlot.put(item.slotIndex(), item);
        }

        int gridWidth = layout.columns() * SLOT_SIZE;
        // The grid is centred in the card. For example, 9 columns are 162 pixels wide, so in a
        // 336-pixel card the grid starts 87 pixels in.
        int gridX = x + (width - gridWidth) / 2;
        for (int slotIndex = 0; slotIndex < layout.slotCount(); slotIndex++) {
            int slotX = gridX + (slotIndex % layout.columns()) * SLOT_SIZE;
            int slotY = y + (slotIndex / layout.columns()) * SLOT_SIZE;
            RememberedItem item = itemsBySlot.get(slotIndex);
            boolean occupied = item != null;
            // Matching and faded only apply with an active query, so in browse mode no slot is
            // faded.
            boolean matching = result.activeQuery()
                && result.matchingSlotIndexes().contains(slotIndex);
            boolean faded = result.activeQuery() && occupied && !matching;
            Set<Integer> whitelistSlots = result.whitelistMatchingSlotIndexes();
            // Whitelist colouring only applies to occupied slots of a container whose whitelist
            // query is not a browse query.
            boolean hasWhitelist = occupied && !SearchQueries.isBrowseQuery(result.whitelistQuery());
            boolean whitelisted = occupied && whitelistSlots.contains(slotIndex);
            graphics.fill(
                slotX,
                slotY,
                slotX + SLOT_SIZE,
                slotY + SLOT_SIZE,
                excluded
                    ? 0xFF101218
                    : ContainerItemHighlighter.slotBackgroundColor(
                        matching,
                        faded,
                        hasWhitelist,
                        whitelisted
                    )
            );
            graphics.outline(
                slotX,
                slotY,
                SLOT_SIZE,
                SLOT_SIZE,
                excluded
                    ? 0xFF07090D
                    : ContainerItemHighlighter.slotOutlineColor(
                        matching,
                        hasWhitelist,
                        whitelisted
                    )
            );
            if (occupied) {
                renderItem(graphics, item, slotX + 1, slotY + 1, faded);
                if (excluded) {
                    graphics.fill(
                        slotX + 1,
                        slotY + 1,
                        slotX + SLOT_SIZE - 1,
                        slotY + SLOT_SIZE - 1,
                        0xAA000000
                    );
                }
                // The tooltip also requires the mouse inside the list's vertical band. Slots
                // scrolled under the header or bottom margin are clipped from view and show no
                // tooltip.
                if (isMouseOverSlot(slotX, slotY) && isMouseInside(slotX, LIST_TOP, SLOT_SIZE, resultListHeight())) {
                    setItemTooltip(graphics, item, isShiftDown());
                }
            }
        }
    }

    /**
     * Items whose id resolves in the registry draw as real stacks with decorations. Otherwise the
     * stored display name is trimmed to 14 pixels, with the count drawn when it is above 1.
     */
    private void renderItem(
        GuiGraphicsExtractor graphics,
        RememberedItem item,
        int x,
        int y,
        boolean faded
    ) {
        Optional<ItemStack> stack = stackFor(item);
        if (stack.isPresent()) {
            graphics.item(stack.get(), x, y);
            graphics.itemDecorations(font, stack.get(), x, y);
            if (faded) {
                // The overlay covers the 16x16 item area only, leaving the slot outline visible.
                graphics.fill(x, y, x + SLOT_SIZE - 2, y + SLOT_SIZE - 2, 0x99000000);
            }
            return;
        }
        int textColor = faded ? 0xFF7B818C : 0xFFE5EAF2;
        graphics.text(
            font,
            trimToWidth(item.displayName(), SLOT_SIZE - 4),
            x + 1,
            y + 4,
            textColor,
            false
        );
        if (item.count() > 1) {
            String count = String.valueOf(item.count());
            graphics.text(
                font,
                count,
                x + SLOT_SIZE - 2 - font.width(count),
                y + 8,
                textColor,
                true
            );
        }
    }

    /**
     * Tooltip order is name, stored tooltip lines, durability when tracked, item id, count, a
     * blank line, then action hints for the current Shift state.
     */
    private void setItemTooltip(GuiGraphicsExtractor graphics, RememberedItem item, boolean shiftDown) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(item.displayName()));
        for (String line : item.tooltipLines()) {
            tooltip.add(Component.literal(line));
        }
        if (item.maxDamage() > 0) {
            tooltip.add(Component.literal(
                "Durability: " + remainingDurability(item) + " / " + item.maxDamage()
            ));
        }
        tooltip.add(Component.literal(item.itemId()));
        tooltip.add(Component.literal("Count: " + item.count()));
        tooltip.add(Component.empty());
        tooltip.addAll(SearchResultInteractionTooltip.itemActions(shiftDown));
        graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX(), mouseY());
    }

    /**
     * Hovering a whitelist item takes precedence. Otherwise the card hint shows only when the
     * pointer is on this card's body, not on its buttons or slots.
     */
    private void setCardActionTooltip(
        GuiGraphicsExtractor graphics,
        InventorySearchResult result,
        int index,
        boolean excluded
    ) {
        if (whitelistItemIndexAt(index, mouseX(), mouseY()).isPresent()) {
            graphics.setComponentTooltipForNextFrame(
                font,
                SearchResultInteractionTooltip.whitelistItemActions(),
                mouseX(),
                mouseY()
            );
            return;
        }
        if (!result.waypointEligible()) {
            return;
        }
        Optional<SearchResultCardHitTest.Target> target = resultTargetAt(mouseX(), mouseY());
        if (target.isEmpty()
            || target.get().type() != SearchResultCardHitTest.TargetType.CARD
            || target.get().cardIndex() != index) {
            return;
        }

        graphics.setComponentTooltipForNextFrame(
            font,
            SearchResultInteractionTooltip.cardActions(isShiftDown(), excluded),
            mouseX(),
            mouseY()
        );
    }

    /**
     * Reads the keys straight from GLFW because drawing has no input event. Returns false until
     * the client window exists.
     */
    private boolean isShiftDown() {
        if (minecraft == null || minecraft.getWindow() == null) {
            return false;
        }
        long window = minecraft.getWindow().handle();
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    /**
     * Alt counts everywhere. The Super key, Command on a Mac, counts only when os.name contains
     * "mac".
     */
    private boolean isWhitelistModifierDown(MouseButtonEvent event) {
        return event.hasAltDown()
            || (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")
                && (event.modifiers() & GLFW.GLFW_MOD_SUPER) != 0);
    }

    private boolean isControlDown(MouseButtonEvent event) {
        return (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    /**
     * Plain means no Shift, Alt, Ctrl or Super, so modified clicks reach the other card actions.
     */
    private boolean isPlainClick(MouseButtonEvent event) {
        return !event.hasShiftDown()
            && !event.hasAltDown()
            && !isControlDown(event)
            && (event.modifiers() & GLFW.GLFW_MOD_SUPER) == 0;
    }

    /**
     * Rebuilds a display stack from stored fields: count of at least 1, a glint override, max
     * damage, damage clamped into 0..maxDamage, then banner visuals. Empty when the id does not
     * parse or is not registered.
     */
    private Optional<ItemStack> stackFor(RememberedItem item) {
        Identifier id = Identifier.tryParse(item.itemId());
        if (id == null) {
            return Optional.empty();
        }
        return BuiltInRegistries.ITEM.getOptional(id).map(registryItem -> {
            ItemStack stack = new ItemStack(registryItem, Math.max(1, item.count()));
            if (item.hasGlint()) {
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
            if (item.maxDamage() > 0) {
                stack.set(DataComponents.MAX_DAMAGE, item.maxDamage());
                if (stack.isDamageableItem()) {
                    // For example, maxDamage 250 with a stored damage of 300 gives 250, and -5
                    // gives 0.
                    stack.setDamageValue(Math.max(0, Math.min(item.damageValue(), item.maxDamage())));
                }
            }
            BannerVisualComponents.apply(stack, item.visualComponentsJson());
            return stack;
        });
    }

    /**
     * For example, maxDamage 250 and damage 40 gives 210. Negative damage counts as 0, and damage
     * above the maximum gives 0.
     */
    private int remainingDurability(RememberedItem item) {
        return Math.max(0, item.maxDamage() - Math.max(0, item.damageValue()));
    }

    private boolean isMouseOverSlot(int slotX, int slotY) {
        return isMouseInside(slotX, slotY, SLOT_SIZE, SLOT_SIZE);
    }

    private boolean isMouseInside(int x, int y, int width, int height) {
        return isInside(x, y, width, height, mouseX(), mouseY());
    }

    /**
     * The box is half-open, so two adjacent 18-pixel slots never both claim the same pixel.
     */
    private boolean isInside(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x
            && mouseX < x + width
            && mouseY >= y
            && mouseY < y + height;
    }

    /**
     * Mouse position in GUI-scaled coordinates, truncated to int. It is used for hover checks
     * during drawing, where no event is given.
     */
    private int mouseX() {
        return (int) minecraft.mouseHandler.getScaledXPos(minecraft.getWindow());
    }

    private int mouseY() {
        return (int) minecraft.mouseHandler.getScaledYPos(minecraft.getWindow());
    }

    /**
     * Expanded height is header 30 + rows * 18 + padding 8 + whitelist section; for example, 3
     * rows with the whitelist closed gives 92. Drawing, scrolling, paging and hit tests all use
     * this value.
     */
    private int cardHeight(InventorySearchResult result) {
        if (isCollapsed(result)) {
            return COLLAPSED_CARD_HEIGHT;
        }
        return CARD_HEADER_HEIGHT
            + InventorySearchResults.layoutFor(result.container()).rows() * SLOT_SIZE
            + CARD_PADDING
            + whitelistSectionHeight(result);
    }

    /**
     * The player inventory has no stored scope state, so its flag lives on this screen.
     */
    private boolean isCollapsed(InventorySearchResult result) {
        if (isPlayerInventory(result)) {
            return playerInventoryCollapsed;
        }
        return collapsedSearchResults.isCollapsed(result.container().scope());
    }

    private void setCollapsed(InventorySearchResult result, boolean collapsed) {
        if (isPlayerInventory(result)) {
            playerInventoryCollapsed = collapsed;
            return;
        }
        collapsedSearchResults.setCollapsed(result.container().scope(), collapsed);
    }

    /**
     * The section has a title row, a query row and at least one item row, 18 pixels each, plus 6
     * and 4 padding. With 18 columns, 0 items gives 6 + 3 * 18 + 4 = 64, and 20 items gives two
     * item rows, 82.
     */
    private int whitelistSectionHeight(InventorySearchResult result) {
        if (!isWhitelistExpanded(result)) {
            return 0;
        }
        int itemCount = result.effectiveWhitelistItemIds().size();
        int columns = whitelistItemColumns(PANEL_WIDTH - PANEL_MARGIN * 2);
        int rows = Math.max(1, (itemCount + columns - 1) / columns);
        return WHITELIST_SECTION_TOP_PADDING + (1 + 1 + rows) * WHITELIST_ROW_HEIGHT
            + WHITELIST_SECTION_BOTTOM_PADDING;
    }

    /**
     * Columns that fit after 12 pixels of padding, never fewer than 1 even for narrow widths.
     */
    private static int whitelistItemColumns(int width) {
        return Math.max(1, (width - 12) / SLOT_SIZE);
    }

    private boolean canShowWhitelist(InventorySearchResult result) {
        return supportsWhitelist(result);
    }

    private boolean supportsWhitelist(InventorySearchResult result) {
        return result.source() != InventorySearchResult.Source.PLAYER_INVENTORY;
    }

    /**
     * Without a whitelist query the section is open only if opened this session. With a query it
     * is open unless the user hid it.
     */
    private boolean isWhitelistExpanded(InventorySearchResult result) {
        if (!supportsWhitelist(result)) {
            return false;
        }
        StorageScope scope = result.container().scope();
        if (!hasWhitelistQuery(result)) {
            return shownEmptyWhitelistScopes.contains(scope);
        }
        return !hiddenWhitelistScopes.contains(scope);
    }

    /**
     * Toggling with an empty query changes only the session set. Toggling with a query also stores
     * the hidden flag; a failed write keeps the in-memory change.
     */
    private void toggleWhitelistExpanded(InventorySearchResult result) {
        if (!supportsWhitelist(result)) {
            return;
        }
        StorageScope scope = result.container().scope();
        if (!hasWhitelistQuery(result)) {
            if (!shownEmptyWhitelistScopes.remove(scope)) {
                shownEmptyWhitelistScopes.add(scope);
            }
            return;
        }
        // remove returns true when the scope was hidden, so hidden is the new state: it becomes
        // true only if the section was showing.
        boolean hidden = !hiddenWhitelistScopes.remove(scope);
        if (hidden) {
            hiddenWhitelistScopes.add(scope);
        }
        try {
            repository.setContainerWhitelistHidden(scope, hidden);
        } catch (IOException ignored) {
        }
    }

    private boolean hasWhitelistQuery(InventorySearchResult result) {
        return !SearchQueries.isBrowseQuery(result.whitelistQuery());
    }

    /**
     * Player inventory and ender chest cards get fixed titles. Other containers use the locator's
     * label, so the card and the waypoint share a name.
     */
    private String resultTitle(InventorySearchResult result) {
        if (result.source() == InventorySearchResult.Source.PLAYER_INVENTORY) {
            return "Player Inventory";
        }
        if (result.source() == InventorySearchResult.Source.ENDER_CHEST) {
            return "Ender Chest";
        }
        return LocatorTargetController.labelFor(result.container());
    }

    /**
     * The player inventory shows its occupied slot count, singular for 1. Stored containers show
     * their dimension, or the ender chest tag, with the last-seen time.
     */
    private String resultDetail(InventorySearchResult result) {
        if (result.source() == InventorySearchResult.Source.PLAYER_INVENTORY) {
            int occupiedSlots = result.container().items().size();
            return "Live inventory | "
                + occupiedSlots
                + (occupiedSlots == 1 ? " occupied slot" : " occupied slots");
        }
        if (result.source() == InventorySearchResult.Source.ENDER_CHEST) {
            return "Cached ender chest | "
                + TIME_FORMATTER.format(
                    Instant.ofEpochMilli(result.container().lastSeenEpochMillis())
                );
        }
        return result.container().dimensionId()
            + " | "
            + TIME_FORMATTER.format(
                Instant.ofEpochMilli(result.container().lastSeenEpochMillis())
            );
    }

    /**
     * Sums card heights with gaps between cards but not after the last one. A load-more row is
     * added while loading or after a page error. For example, cards 92 and 30 give 130, or 156
     * while loading.
     */
    private int totalResultsHeight() {
        int total = 0;
        for (InventorySearchResult result : results) {
            total += cardHeight(result) + CARD_GAP;
        }
        int resultHeight = Math.max(0, total - CARD_GAP);
        if (loadMoreError != null || loadingMore) {
            resultHeight += (resultHeight == 0 ? 0 : CARD_GAP) + LOAD_MORE_ROW_HEIGHT;
        }
        return resultHeight;
    }

    /**
     * Visible list height. For example, window height 240 gives 240 - 28 - 106 = 106; it never
     * goes below 0.
     */
    private int resultListHeight() {
        return Math.max(0, height - LIST_BOTTOM_MARGIN - LIST_TOP);
    }

    /**
     * Returns the text unchanged when it fits. Otherwise characters are dropped from the end until
     * the rest plus "..." fits, and the result is empty when even "..." does not fit.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        if (font.width(ellipsis) > maxWidth) {
            return "";
        }

        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return text.substring(0, Math.max(0, end)) + ellipsis;
    }

    /**
     * Starts over for a query: new generation, cleared errors and list, scroll back to the top,
     * and a captured query, browse flag and paging reference. loadingMore stays true, so no page
     * is requested until the initial task finishes.
     */
    private void refreshResults(String query) {
        int generation = ++loadGeneration;
        loadError = null;
        loadMoreError = null;
        loadingMore = true;
        hasMoreResults = true;
        nextOffset = 0;
        scrollOffset = 0;
        // The locator controller receives the raw query on every refresh, before normalisation.
        locatorTargets.updateQuery(query);
        currentNormalizedQuery = normalizeQuery(query);
        browseMode = SearchQueries.isBrowseQuery(currentNormalizedQuery);
        pagingReference = distanceReferenceForPaging();
        results.clear();
        if (focusedScope != null) {
            hasMoreResults = false;
            submitFocusedLoad(generation);
            return;
        }
        // Without a loaded level both cleanups are skipped, and the initial task reads no
        // container list.
        boolean cleanupLoadedDoubleChests = minecraft != null && minecraft.level != null;
        submitInitialLoad(generation, cleanupLoadedDoubleChests);
    }

    /**
     * Loads the focused container and its whitelist query on the loader. A missing container
     * yields an empty list and an I/O failure the load error; a rejected task reports the error
     * directly on this thread.
     */
    private void submitFocusedLoad(int generation) {
        try {
            loader.execute(() -> {
                if (generation != loadGeneration) {
                    return;
                }
                try {
                    Optional<RememberedContainer> container = repository.load(focusedScope);
                    // The scope list is empty when the focused container is absent.
                    Map<StorageScope, String> whitelistQueries =
                        repository.containerWhitelistQueries(
                            worldKey,
                            container.map(RememberedContainer::scope).stream().toList()
                        );
                    List<InventorySearchResult> focusedResults =
                        container.map(value -> List.of(
                            InventorySearchResults.focused(
                                value,
                                currentNormalizedQuery,
                                whitelistQueries
                            )
                        )).orElse(List.of());
                    executeOnClient(() -> applyFocusedLoadResult(generation, focusedResults));
                } catch (IOException ioException) {
                    executeOnClient(() -> applyInitialLoadError(generation));
                }
            });
        } catch (RejectedExecutionException rejectedExecutionException) {
            applyInitialLoadError(generation);
        }
    }

    /**
     * The focused load is complete, so paging stays off and auto-remove is evaluated against the
     * single result.
     */
    private void applyFocusedLoadResult(int generation, List<InventorySearchResult> focusedResults) {
        if (generation != loadGeneration) {
            return;
        }
        loadingMore = false;
        hasMoreResults = false;
        results.clear();
        results.addAll(focusedResults);
        loadMoreError = null;
        evaluateAutoRemoveAgainstLoadedResults();
        clampScrollOffset();
    }

    /**
     * Runs the category search text backfill, then reads all containers if cleanup is wanted, and
     * hands them to the client thread. A backfill that changed data notifies listeners first.
     */
    private void submitInitialLoad(int generation, boolean cleanupLoadedDoubleChests) {
        try {
            loader.execute(() -> {
                if (generation != loadGeneration) {
                    return;
                }
                try {
                    if (ItemCategorySearchTextBackfill.backfill(repository, worldKey)) {
                        notifyRepositoryChanged();
                    }
                    // Checked again after the backfill, so a refresh made meanwhile skips the
                    // container read.
                    if (generation != loadGeneration) {
                        return;
                    }
                    List<RememberedContainer> containers =
                        cleanupLoadedDoubleChests ? repository.all(worldKey) : List.of();
                    executeOnClient(() -> applyInitialLoad(generation, containers));
                } catch (IOException ioException) {
                    executeOnClient(() -> applyInitialLoadError(generation));
                }
            });
        } catch (RejectedExecutionException rejectedExecutionException) {
            applyInitialLoadError(generation);
        }
    }

    /**
     * Runs on the client thread because both cleanups read the live level and player. Their writes
     * go to the first page load, which performs them on the loader before querying. loadingMore is
     * cleared first because loadNextResultsPage returns early while it is set.
     */
    private void applyInitialLoad(
        int generation,
        List<RememberedContainer> containersForCleanup
    ) {
        if (generation != loadGeneration) {
            return;
        }
        List<CleanupWrite> cleanupWrites = new ArrayList<>();
        cleanupWrites.addAll(cleanupLoadedDoubleChestDuplicates(containersForCleanup));
        cleanupLoadedEnderChests(containersForCleanup).ifPresent(cleanupWrites::add);
        loadingMore = false;
        loadNextResultsPage(true, cleanupWrites);
    }

    /**
     * Ignored for an older generation. Otherwise paging is turned off and the error replaces the
     * list.
     */
    private void applyInitialLoadError(int generation) {
        if (generation != loadGeneration) {
            return;
        }
        loadError = "Could not load DalneTro data";
        hasMoreResults = false;
        loadingMore = false;
    }

    private void loadNextResultsPage(boolean firstPage) {
        loadNextResultsPage(firstPage, List.of());
    }

    /**
     * Copies generation, offset, query, mode and reference into locals, so the background task
     * uses the values from the time of the request. forgottenWhilePageLoads restarts at 0 for this
     * request.
     */
    private void loadNextResultsPage(
        boolean firstPage,
        List<CleanupWrite> cleanupWritesBeforeLoad
    ) {
        if (loadingMore || !hasMoreResults) {
            return;
        }
        int generation = loadGeneration;
        int offset = nextOffset;
        String normalizedQuery = currentNormalizedQuery;
        boolean browse = browseMode;
        StorageRepository.DistanceReference reference = pagingReference;
        loadingMore = true;
        forgottenWhilePageLoads = 0;

        try {
            // Copied so later changes to the caller's list cannot reach the task.
            List<CleanupWrite> cleanupWrites = List.copyOf(cleanupWritesBeforeLoad);
            loader.execute(() -> executePageLoad(
                generation,
                firstPage,
                cleanupWrites,
                browse,
                normalizedQuery,
                reference,
                offset
            ));
        } catch (RejectedExecutionException rejectedExecutionException) {
            // A rejected task is treated as a failed page: loadingMore is cleared and paging
            // stops.
            applyPageLoadResult(LoadPageResult.failure(generation, firstPage));
        }
    }

    /**
     * On the loader: applies cleanup writes, queries one page of containers (browse) or item
     * matches, loads the player's ender chest, looks up whitelist queries for every scope
     * involved, builds cards and posts them to the client. The generation is checked before any
     * work and again after the writes.
     */
    private void executePageLoad(
        int generation,
        boolean firstPage,
        List<CleanupWrite> cleanupWritesBeforeLoad,
        boolean browse,
        String normalizedQuery,
        StorageRepository.DistanceReference reference,
        int offset
    ) {
        if (generation != loadGeneration) {
            return;
        }

        try {
            boolean appliedCleanupWrites = false;
            for (CleanupWrite write : cleanupWritesBeforeLoad) {
                repository.observeAndForget(write.container(), write.staleScopes());
                appliedCleanupWrites = true;
            }
            // Listeners are notified once, after all cleanup writes.
            if (appliedCleanupWrites) {
                notifyRepositoryChanged();
            }

            if (generation != loadGeneration) {
                return;
            }

            List<RememberedContainer> browseContainers = List.of();
            List<SearchResult> matchedItems = List.of();
            boolean hasMore;
            int nextPageOffset;
            if (browse) {
                StorageRepository.SearchPage<RememberedContainer> page = repository.allPage(
                    worldKey,
                    reference,
                    PAGE_SIZE,
                    offset
                );
                browseContainers = page.results();
                hasMore = page.hasMore();
                nextPageOffset = page.nextOffset();
            } else {
                StorageRepository.SearchPage<SearchResult> page = repository.searchPage(
                    worldKey,
                    normalizedQuery,
                    reference,
                    PAGE_SIZE,
                    offset
                );
                matchedItems = page.results();
                hasMore = page.hasMore();
                nextPageOffset = page.nextOffset();
            }

            // A failed ender chest read leaves out only that card; the page itself still succeeds.
            Optional<RememberedContainer> enderChest = currentEnderChestScope()
                .flatMap(scope -> {
                    try {
                        return repository.load(scope);
                    } catch (IOException ioException) {
                        return Optional.empty();
                    }
                });
            // Whitelist queries are fetched in one call for every scope on the page plus the ender
            // chest.
            List<StorageScope> whitelistScopes =
                whitelistScopes(browseContainers, matchedItems, enderChest);
            Map<StorageScope, String> whitelistQueries =
                repository.containerWhitelistQueries(worldKey, whitelistScopes);

            List<InventorySearchResult> pageResults = browse
                ? InventorySearchResults.browse(browseContainers, whitelistQueries)
                : InventorySearchResults.fromMatches(matchedItems, whitelistQueries);
            executeOnClient(() -> applyPageLoadResult(LoadPageResult.success(
                generation,
                firstPage,
                pageResults,
                enderChest,
                whitelistQueries,
                hasMore,
                nextPageOffset,
                normalizedQuery
            )));
        } catch (IOException ioException) {
            executeOnClient(() -> applyPageLoadResult(LoadPageResult.failure(generation, firstPage)));
        }
    }

    /**
     * Drops results from older generations. On error, a failed first page clears the list and
     * shows the load error, while a later failure keeps the loaded cards and adds an error row;
     * both stop paging.
     */
    private void applyPageLoadResult(LoadPageResult page) {
        if (page.generation() != loadGeneration) {
            return;
        }

        loadingMore = false;
        if (page.error()) {
            hasMoreResults = false;
            if (page.firstPage()) {
                results.clear();
                loadError = "Could not load DalneTro data";
            } else {
                loadMoreError = "Could not load more results";
            }
            clampScrollOffset();
            return;
        }

        List<InventorySearchResult> pageResults = new ArrayList<>(page.results());
        // Ender chest rows from the page are dropped; the cached ender chest is inserted once at
        // the top instead.
        pageResults.removeIf(result -> result.source() == InventorySearchResult.Source.ENDER_CHEST);
        int prunedPageResults = pruneLoadedStaleResults(pageResults);
        // For example, a page next offset of 200, 3 stale rows pruned and 1 forget during the load
        // gives 196, so rows that shifted down are not skipped.
        nextOffset = Math.max(0, page.nextOffset() - prunedPageResults - forgottenWhilePageLoads);
        // Player inventory and ender chest cards from earlier pages are removed and re-inserted
        // from this page's data. Inserting the ender chest at index 0 and then the player
        // inventory leaves the player inventory first.
        removeLiveResults();
        results.addAll(pageResults);
        hasMoreResults = page.hasMore();
        loadMoreError = null;

        if (focusedScope == null) {
            insertEnderChestResult(
                page.enderChest(),
                page.normalizedQuery(),
                page.whitelistQueries()
            );
            insertPlayerInventoryResult(page.normalizedQuery());
        }
        // Auto-remove is evaluated here only after the first page, not on every appended page.
        if (page.firstPage()) {
            evaluateAutoRemoveAgainstLoadedResults();
        }
        clampScrollOffset();
    }

    /**
     * Removes cards the validator reports as STALE against the current world, dimension and loaded
     * level. Their scopes are forgotten in the background and invalidated as locator targets, and
     * a new target is requested if the active one was among them. Returns the number removed.
     * Non-waypoint cards are never pruned.
     */
    private int pruneLoadedStaleResults(List<InventorySearchResult> pageResults) {
        if (minecraft == null
            || minecraft.level == null
            || pageResults.isEmpty()) {
            return 0;
        }

        String currentWorldKey = StorageKeys.worldKey(minecraft);
        String dimensionId = StorageKeys.dimensionKey(minecraft);
        List<StorageScope> staleScopes = new ArrayList<>();
        int originalSize = pageResults.size();
        pageResults.removeIf(result -> {
            if (!result.waypointEligible()) {
                return false;
            }
            RememberedContainerValidator.ValidationResult validation =
                RememberedContainerValidator.validate(
                    result.container(),
                    currentWorldKey,
                    dimensionId,
                    minecraft.level
                );
            if (validation != RememberedContainerValidator.ValidationResult.STALE) {
                return false;
            }
            staleScopes.add(result.container().scope());
            return true;
        });

        if (!staleScopes.isEmpty()) {
            // distinct guards against the same scope listed twice on one page.
            List<StorageScope> distinctScopes = staleScopes.stream().distinct().toList();
            forgetStaleScopesAsync(distinctScopes);
            locatorTargets.invalidateAny(distinctScopes)
                .ifPresent(removedScope -> selectNextLocator.accept(distinctScopes));
        }
        return originalSize - pageResults.size();
    }

    /**
     * The LinkedHashMap acts as an ordered set. Each scope appears once, in the order containers,
     * matches, ender chest, so many matches in one container give a single scope.
     */
    private List<StorageScope> whitelistScopes(
        List<RememberedContainer> containers,
        List<SearchResult> matches,
        Optional<RememberedContainer> enderChest
    ) {
        Map<StorageScope, StorageScope> scopes = new LinkedHashMap<>();
        for (RememberedContainer container : containers) {
            scopes.put(container.scope(), container.scope());
        }
        for (SearchResult match : matches) {
            StorageScope scope = match.container().scope();
            scopes.put(scope, scope);
        }
        enderChest.ifPresent(enderChestContainer ->
            scopes.put(enderChestContainer.scope(), enderChestContainer.scope()));
        return new ArrayList<>(scopes.keySet());
    }

    /**
     * Failures and rejection are ignored; the cards are already gone from the list.
     */
    private void forgetStaleScopesAsync(List<StorageScope> staleScopes) {
        try {
            loader.execute(() -> {
                try {
                    repository.forgetAll(worldKey, staleScopes);
                    notifyRepositoryChanged();
                } catch (IOException ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Absent when there is no inventory snapshot or when the result builder returns no card for
     * this query.
     */
    private void insertPlayerInventoryResult(String query) {
        PlayerInventorySnapshot.snapshot(minecraft, worldKey)
            .flatMap(container -> InventorySearchResults.playerInventory(container, query))
            .ifPresent(result -> results.add(0, result));
    }

    /**
     * The card is built from the cached ender chest with its stored whitelist query and is put at
     * the top.
     */
    private void insertEnderChestResult(
        Optional<RememberedContainer> enderChest,
        String query,
        Map<StorageScope, String> whitelistQueries
    ) {
        enderChest
            .flatMap(container -> InventorySearchResults.enderChest(container, query, whitelistQueries))
            .ifPresent(result -> results.add(0, result));
    }

    /**
     * Player inventory and ender chest cards are rebuilt on every page, so the old ones are
     * dropped before appending.
     */
    private void removeLiveResults() {
        results.removeIf(result ->
            result.source() == InventorySearchResult.Source.PLAYER_INVENTORY
                || result.source() == InventorySearchResult.Source.ENDER_CHEST);
    }

    /**
     * Needs the player's UUID and some loaded containers. Returns at most one write, taken from
     * the legacy normalisation.
     */
    private Optional<CleanupWrite> cleanupLoadedEnderChests(List<RememberedContainer> containers) {
        UUID playerUuid = currentPlayerUuid();
        if (playerUuid == null || containers.isEmpty()) {
            return Optional.empty();
        }
        return EnderChestStorage.normalizeLegacy(worldKey, playerUuid, containers)
            .map(normalization -> new CleanupWrite(
                normalization.container(),
                normalization.staleScopes()
            ));
    }

    /**
     * The ender chest scope is per player within this world; there is none without a player.
     */
    private Optional<StorageScope> currentEnderChestScope() {
        UUID playerUuid = currentPlayerUuid();
        if (playerUuid == null) {
            return Optional.empty();
        }
        return Optional.of(EnderChestStorage.scope(worldKey, playerUuid));
    }

    private UUID currentPlayerUuid() {
        if (minecraft == null || minecraft.player == null) {
            return null;
        }
        return minecraft.player.getUUID();
    }

    /**
     * Groups stored containers in the current dimension by the canonical scope of the loaded
     * double chest at their position. For each group, the newest record is rewritten to that scope
     * and type and the group's other scopes are listed as stale. For example, halves at A and B
     * with canonical A give one write of the newer record at A, stale [B].
     */
    private List<CleanupWrite> cleanupLoadedDoubleChestDuplicates(List<RememberedContainer> containers) {
        if (minecraft == null || minecraft.level == null || containers.isEmpty()) {
            return List.of();
        }

        String dimensionId = StorageKeys.dimensionKey(minecraft);
        Map<StorageScope, DoubleChestCleanupGroup> groups = new LinkedHashMap<>();
        for (RememberedContainer container : containers) {
            if (!dimensionId.equals(container.dimensionId())) {
                continue;
            }

            BlockPos pos = new BlockPos(container.x(), container.y(), container.z());
            Optional<ChestStorageHelper.ResolvedChest> resolved =
                ChestStorageHelper.resolveLoadedDoubleChest(minecraft.level, pos);
            // Positions that do not resolve to a loaded double chest are left untouched.
            if (resolved.isEmpty()) {
                continue;
            }

            StorageScope canonicalScope = resolved.get().scope(worldKey, dimensionId);
            groups.computeIfAbsent(
                canonicalScope,
                scope -> new DoubleChestCleanupGroup(scope, resolved.get().containerType())
            ).containers().add(container);
        }

        List<CleanupWrite> writes = new ArrayList<>();
        for (DoubleChestCleanupGroup group : groups.values()) {
            RememberedContainer newest = group.containers()
                .stream()
                .max(Comparator.comparingLong(RememberedContainer::lastSeenEpochMillis))
                .orElse(null);
            if (newest == null) {
                continue;
            }

            RememberedContainer normalized = newest.withScopeAndType(
                group.canonicalScope(),
                group.containerType()
            );
            List<StorageScope> staleScopes = group.containers()
                .stream()
                .map(RememberedContainer::scope)
                .filter(scope -> !scope.equals(group.canonicalScope()))
                .distinct()
                .toList();
            // A lone record already at the canonical scope with the canonical type needs no write.
            boolean needsWrite = group.containers().size() > 1
                || !newest.scope().equals(group.canonicalScope())
                || !newest.containerType().equals(group.containerType());
            if (needsWrite) {
                writes.add(new CleanupWrite(normalized, staleScopes));
            }
        }
        return writes;
    }

    /**
     * Hands work to the client thread. Without a client instance the task runs on the calling
     * thread.
     */
    private void executeOnClient(Runnable task) {
        if (minecraft == null) {
            task.run();
            return;
        }
        minecraft.execute(task);
    }

    private void notifyRepositoryChanged() {
        executeOnClient(repositoryChanged);
    }

    /**
     * Non-waypoint cards and a missing player get no label. A measured distance reads "1 block" or
     * "N blocks", and an empty distance reads "Other dim" in a dimmer colour.
     */
    private DistanceLabel distanceLabel(InventorySearchResult result) {
        if (!result.waypointEligible()) {
            return null;
        }
        PlayerDistanceReference reference = playerDistanceReference();
        if (reference == null) {
            return null;
        }

        OptionalInt distance = InventorySearchResults.distanceTo(
            result,
            reference.dimensionId(),
            reference.x(),
            reference.y(),
            reference.z()
        );
        if (distance.isPresent()) {
            int blocks = distance.getAsInt();
            return new DistanceLabel(blocks + (blocks == 1 ? " block" : " blocks"), 0xFFE5EAF2);
        }
        return new DistanceLabel("Other dim", 0xFF8E96A3);
    }

    /**
     * Null unless both a player and a level exist. The dimension key and exact player coordinates
     * are taken at call time.
     */
    private PlayerDistanceReference playerDistanceReference() {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return null;
        }
        return new PlayerDistanceReference(
            StorageKeys.dimensionKey(minecraft),
            minecraft.player.getX(),
            minecraft.player.getY(),
            minecraft.player.getZ()
        );
    }

    /**
     * Null when no player or level is available, in which case the repository receives a null
     * reference.
     */
    private StorageRepository.DistanceReference distanceReferenceForPaging() {
        PlayerDistanceReference reference = playerDistanceReference();
        if (reference == null) {
            return null;
        }
        return new StorageRepository.DistanceReference(
            reference.dimensionId(),
            reference.x(),
            reference.y(),
            reference.z()
        );
    }

    /**
     * For example, with total 1000 and list 106: at scrollOffset 700, 194 pixels remain and
     * nothing loads; at 780, 114 remain, within 120, so the next page is requested.
     */
    private void loadMoreIfNearBottom() {
        if (!hasMoreResults || loadingMore || loadError != null) {
            return;
        }
        int remaining = totalResultsHeight() - (scrollOffset + resultListHeight());
        if (remaining <= LOAD_MORE_THRESHOLD) {
            loadNextResultsPage(false);
            // The new load-more row changes the total height, so the offset is re-clamped.
            clampScrollOffset();
        }
    }

    private String normalizeQuery(String query) {
        return SearchQueries.normalize(query);
    }

    /**
     * Passes the drawing's layout constants and the current scrollOffset. The hit test's geometry
     * stays in step with renderResult only while these match.
     */
    private Optional<SearchResultCardHitTest.Target> resultTargetAt(double mouseX, double mouseY) {
        return SearchResultCardHitTest.targetAt(
            mouseX,
            mouseY,
            panelX() + PANEL_MARGIN,
            PANEL_WIDTH - PANEL_MARGIN * 2,
            LIST_TOP,
            height - LIST_BOTTOM_MARGIN,
            scrollOffset,
            resultHitTestCards(),
            CARD_GAP,
            CARD_HEADER_HEIGHT,
            SLOT_SIZE,
            COLLAPSE_BUTTON_SIZE,
            COLLAPSE_BUTTON_RIGHT_PADDING,
            COLLAPSE_BUTTON_TOP_PADDING,
            FORGET_BUTTON_WIDTH,
            FORGET_BUTTON_HEIGHT,
            FORGET_BUTTON_RIGHT_PADDING,
            FORGET_BUTTON_TOP_PADDING,
            WHITELIST_BUTTON_WIDTH,
            WHITELIST_BUTTON_HEIGHT,
            WHITELIST_BUTTON_RIGHT_PADDING,
            WHITELIST_BUTTON_TOP_PADDING
        );
    }

    /**
     * The card top is found by summing earlier heights and gaps. The title y mirrors
     * renderWhitelistSection: section start + 2, plus 6 padding, then centred in the 18-pixel row.
     * Only the width of the word Whitelist is clickable.
     */
    private boolean isWhitelistTitleAt(int resultIndex, double mouseX, double mouseY) {
        if (resultIndex < 0 || resultIndex >= results.size()) {
            return false;
        }
        InventorySearchResult result = results.get(resultIndex);
        if (!isWhitelistExpanded(result)) {
            return false;
        }
        int cardY = LIST_TOP - scrollOffset;
        for (int index = 0; index < resultIndex; index++) {
            cardY += cardHeight(results.get(index)) + CARD_GAP;
        }
        int titleX = panelX() + PANEL_MARGIN + CARD_PADDING - 2;
        int titleY = cardY
            + CARD_HEADER_HEIGHT
            + InventorySearchResults.layoutFor(result.container()).rows() * SLOT_SIZE
            + WHITELIST_SECTION_TOP_PADDING / 3
            + WHITELIST_SECTION_TOP_PADDING
            + (WHITELIST_ROW_HEIGHT - font.lineHeight) / 2;
        return mouseX >= titleX
            && mouseX < titleX + font.width("Whitelist")
            && mouseY >= titleY
            && mouseY < titleY + font.lineHeight;
    }

    private boolean isWhitelistQueryAt(int resultIndex, double mouseX, double mouseY) {
        Optional<WhitelistQueryBoxBounds> bounds = whitelistQueryBoxBounds(resultIndex);
        return bounds.map(value -> isInside(value.x(), value.y(), value.width(), value.height(), mouseX, mouseY))
            .orElse(false);
    }

    private Optional<RememberedItem> whitelistItemAt(int resultIndex, double mouseX, double mouseY) {
        OptionalInt itemIndex = whitelistItemIndexAt(resultIndex, mouseX, mouseY);
        if (itemIndex.isEmpty()) {
            return Optional.empty();
        }
        List<RememberedItem> items = sortedWhitelistItems(results.get(resultIndex));
        // The hit index is checked against the displayed list before it is used.
        if (itemIndex.getAsInt() >= items.size()) {
            return Optional.empty();
        }
        return Optional.of(items.get(itemIndex.getAsInt()));
    }

    /**
     * Needs an expanded section. Geometry matches renderWhitelistSection: the same 2 + 6 offset,
     * 18-pixel rows, 18 columns, and an x inset of CARD_PADDING - 2.
     */
    private OptionalInt whitelistItemIndexAt(int resultIndex, double mouseX, double mouseY) {
        if (resultIndex < 0 || resultIndex >= results.size()) {
            return OptionalInt.empty();
        }
        InventorySearchResult result = results.get(resultIndex);
        if (!isWhitelistExpanded(result)) {
            return OptionalInt.empty();
        }
        return SearchResultCardHitTest.whitelistItemIndexAt(
            mouseX,
            mouseY,
            panelX() + PANEL_MARGIN,
            PANEL_WIDTH - PANEL_MARGIN * 2,
            LIST_TOP,
            height - LIST_BOTTOM_MARGIN,
            scrollOffset,
            resultCardHeights(),
            CARD_GAP,
            resultIndex,
            CARD_HEADER_HEIGHT,
            SLOT_SIZE,
            InventorySearchResults.layoutFor(result.container()).rows(),
            WHITELIST_SECTION_TOP_PADDING / 3,
            WHITELIST_SECTION_TOP_PADDING,
            WHITELIST_ROW_HEIGHT,
            CARD_PADDING - 2,
            whitelistItemColumns(PANEL_WIDTH - PANEL_MARGIN * 2),
            result.effectiveWhitelistItemIds().size()
        );
    }

    /**
     * Keeps one item per id, the one in the lowest slot, in id order: items are sorted by id then
     * slot and put with putIfAbsent into an insertion-ordered map. A browse query gives no items.
     */
    private List<RememberedItem> sortedWhitelistItems(InventorySearchResult result) {
        if (SearchQueries.isBrowseQuery(result.whitelistQuery())) {
            return List.of();
        }
        SearchQueries.ParsedQuery query = SearchQueries.parse(result.whitelistQuery());
        Map<String, RememberedItem> itemsById = new LinkedHashMap<>();
        result.container()
            .items()
            .stream()
            .filter(item -> item.matches(query))
            .sorted(Comparator.comparing(RememberedItem::itemId)
                .thenComparingInt(RememberedItem::slotIndex))
            .forEach(item -> itemsById.putIfAbsent(item.itemId(), item));
        return List.copyOf(itemsById.values());
    }

    private List<Integer> resultCardHeights() {
        List<Integer> heights = new ArrayList<>();
        for (InventorySearchResult result : results) {
            heights.add(cardHeight(result));
        }
        return heights;
    }

    /**
     * Per-card data for the hit test, rebuilt on each call from the current collapse and button
     * state and the occupied slots.
     */
    private List<SearchResultCardHitTest.Card> resultHitTestCards() {
        List<SearchResultCardHitTest.Card> cards = new ArrayList<>();
        for (InventorySearchResult result : results) {
            InventorySearchResults.InventoryLayout layout =
                InventorySearchResults.layoutFor(result.container());
            Set<Integer> occupiedSlots = new HashSet<>();
            for (RememberedItem item : result.container().items()) {
                occupiedSlots.add(item.slotIndex());
            }
            cards.add(new SearchResultCardHitTest.Card(
                cardHeight(result),
                layout.columns(),
                layout.rows(),
                occupiedSlots,
                isCollapsed(result),
                canForget(result),
                canShowWhitelist(result)
            ));
        }
        return cards;
    }

    /**
     * The scope is assigned before setValue because the box's responder finds the card by it. The
     * box is then placed over the card and its text fully selected.
     */
    private void focusWhitelistQuery(int resultIndex) {
        if (whitelistQueryBox == null || resultIndex < 0 || resultIndex >= results.size()) {
            return;
        }
        InventorySearchResult result = results.get(resultIndex);
        if (!supportsWhitelist(result)) {
            return;
        }
        whitelistQueryBoxScope = result.container().scope();
        whitelistQueryBox.setFocused(true);
        setFocused(whitelistQueryBox);
        whitelistQueryBox.setValue(result.whitelistQuery());
        syncWhitelistQueryBox();
        whitelistQueryBox.setCursorPosition(0);
        whitelistQueryBox.setHighlightPos(whitelistQueryBox.getValue().length());
    }

    /**
     * Keeps the box over its card every frame. It is hidden, with focus and scope cleared, when
     * the box lost focus, the card is gone, its section closed, or the box would lie partly
     * outside the list area.
     */
    private void syncWhitelistQueryBox() {
        if (whitelistQueryBox == null
            || whitelistQueryBoxScope == null
            || getFocused() != whitelistQueryBox) {
            hideWhitelistQueryBox();
            return;
        }
        OptionalInt resultIndex = resultIndexForScope(whitelistQueryBoxScope);
        if (resultIndex.isEmpty() || !isWhitelistExpanded(results.get(resultIndex.getAsInt()))) {
            hideWhitelistQueryBox();
            return;
        }

        Optional<WhitelistQueryBoxBounds> bounds = whitelistQueryBoxBounds(resultIndex.getAsInt());
        if (bounds.isEmpty()) {
            hideWhitelistQueryBox();
            return;
        }
        WhitelistQueryBoxBounds boxBounds = bounds.get();
        // The box is a widget and is not clipped, so it is hidden once any part of it leaves the
        // list band.
        if (boxBounds.y() < LIST_TOP || boxBounds.y() + boxBounds.height() > height - LIST_BOTTOM_MARGIN) {
            hideWhitelistQueryBox();
            return;
        }

        whitelistQueryBox.setX(boxBounds.x());
        whitelistQueryBox.setY(boxBounds.y());
        whitelistQueryBox.setWidth(boxBounds.width());
        whitelistQueryBox.setHeight(boxBounds.height());
        whitelistQueryBox.visible = true;
    }

    /**
     * Clearing the scope ends editing, so later responder calls from this box change nothing.
     */
    private void hideWhitelistQueryBox() {
        if (whitelistQueryBox != null) {
            whitelistQueryBox.visible = false;
            whitelistQueryBox.setFocused(false);
            if (getFocused() == whitelistQueryBox) {
                setFocused(null);
            }
        }
        whitelistQueryBoxScope = null;
    }

    /**
     * Saves each normalised edit and replaces the card's result. The section stays open: the scope
     * leaves the hidden set, and an empty query joins the session set, since empty whitelists are
     * otherwise closed. On an I/O error the card is left unchanged.
     */
    private void updateFocusedWhitelistQuery(String query) {
        if (whitelistQueryBoxScope == null) {
            return;
        }
        String normalizedQuery = SearchQueries.normalize(query);
        OptionalInt resultIndex = resultIndexForScope(whitelistQueryBoxScope);
        if (resultIndex.isEmpty()) {
            return;
        }
        InventorySearchResult result = results.get(resultIndex.getAsInt());
        try {
            repository.setContainerWhitelistQuery(whitelistQueryBoxScope, normalizedQuery);
            InventorySearchResult updated = result.withWhitelistQuery(normalizedQuery);
            results.set(resultIndex.getAsInt(), updated);
            hiddenWhitelistScopes.remove(whitelistQueryBoxScope);
            if (hasWhitelistQuery(updated)) {
                shownEmptyWhitelistScopes.remove(whitelistQueryBoxScope);
            } else {
                shownEmptyWhitelistScopes.add(whitelistQueryBoxScope);
            }
            clampScrollOffset();
            notifyRepositoryChanged();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the first card with this scope, found by a linear search.
     */
    private OptionalInt resultIndexForScope(StorageScope scope) {
        for (int index = 0; index < results.size(); index++) {
            if (results.get(index).container().scope().equals(scope)) {
                return OptionalInt.of(index);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Uses the same y arithmetic as isWhitelistTitleAt plus the 18-pixel title row. The width 336
     * - 16 + 4 = 324 equals the static box drawn by renderWhitelistQueryBox.
     */
    private Optional<WhitelistQueryBoxBounds> whitelistQueryBoxBounds(int resultIndex) {
        if (resultIndex < 0 || resultIndex >= results.size()) {
            return Optional.empty();
        }
        InventorySearchResult result = results.get(resultIndex);
        if (!isWhitelistExpanded(result)) {
            return Optional.empty();
        }
        int cardY = LIST_TOP - scrollOffset;
        for (int index = 0; index < resultIndex; index++) {
            cardY += cardHeight(results.get(index)) + CARD_GAP;
        }
        int x = panelX() + PANEL_MARGIN + CARD_PADDING - 2;
        int y = cardY
            + CARD_HEADER_HEIGHT
            + InventorySearchResults.layoutFor(result.container()).rows() * SLOT_SIZE
            + WHITELIST_SECTION_TOP_PADDING / 3
            + WHITELIST_SECTION_TOP_PADDING
            + WHITELIST_ROW_HEIGHT;
        return Optional.of(new WhitelistQueryBoxBounds(
            x,
            y,
            PANEL_WIDTH - PANEL_MARGIN * 2 - CARD_PADDING * 2 + 4,
            WHITELIST_QUERY_BOX_HEIGHT
        ));
    }

    /**
     * True only while the edit box is visible over this card, so the static box is drawn whenever
     * the live one is hidden.
     */
    private boolean isFocusedWhitelistQuery(InventorySearchResult result) {
        return whitelistQueryBox != null
            && whitelistQueryBox.visible
            && whitelistQueryBoxScope != null
            && whitelistQueryBoxScope.equals(result.container().scope());
    }

    /**
     * Finds the stored item recorded in the given slot of a card by scanning its items.
     */
    private Optional<RememberedItem> itemAt(int resultIndex, int slotIndex) {
        if (resultIndex < 0 || resultIndex >= results.size()) {
            return Optional.empty();
        }
        InventorySearchResult result = results.get(resultIndex);
        for (RememberedItem item : result.container().items()) {
            if (item.slotIndex() == slotIndex) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }

    /**
     * Shift uses the item's creative category path instead of its id, and does nothing if the item
     * has none. Cursor and highlight come from the selection that AppendResult returns.
     */
    private void appendItemSearchTerm(RememberedItem item, boolean negative, boolean category) {
        String term = item.itemId();
        if (category) {
            Optional<String> categoryPath =
                ItemStackSnapshot.primaryCreativeCategoryPath(item.itemId());
            if (categoryPath.isEmpty()) {
                return;
            }
            term = categoryPath.get();
        }
        SearchQueryShortcut.AppendResult append =
            SearchQueryShortcut.appendTerm(searchBox.getValue(), term, negative, item);
        searchBox.setFocused(true);
        setFocused(searchBox);
        searchBox.setValue(append.query());
        searchBox.setCursorPosition(append.selectionEnd());
        searchBox.setHighlightPos(append.selectionStart());
    }

    /**
     * Same term rules as appendItemSearchTerm, but the term goes into this card's stored whitelist
     * query, and the search box is left as it is.
     */
    private void appendWhitelistSearchTerm(
        int resultIndex,
        RememberedItem item,
        boolean negative,
        boolean category
    ) {
        if (resultIndex < 0 || resultIndex >= results.size()) {
            return;
        }
        InventorySearchResult result = results.get(resultIndex);
        if (!supportsWhitelist(result)) {
            return;
        }
        String term = item.itemId();
        if (category) {
            Optional<String> categoryPath =
                ItemStackSnapshot.primaryCreativeCategoryPath(item.itemId());
            if (categoryPath.isEmpty()) {
                return;
            }
            term = categoryPath.get();
        }
        SearchQueryShortcut.AppendResult append =
            SearchQueryShortcut.appendTerm(result.whitelistQuery(), term, negative);
        try {
            saveResultWhitelistQuery(resultIndex, append.query());
        } catch (IOException ignored) {
        }
    }

    /**
     * Replaces the search text with the card's whitelist query, selected from 0 to its length.
     */
    private void searchWhitelistedItems(int resultIndex) {
        if (resultIndex < 0 || resultIndex >= results.size()) {
            return;
        }
        String query = results.get(resultIndex).whitelistQuery();
        applySearchQueryShortcut(new SearchQueryShortcut.AppendResult(query, 0, query.length()));
    }

    /**
     * include is true only when toggle is set and the item's id is not already an exact term; the
     * right-click path passes toggle = false.
     */
    private void toggleResultWhitelistItem(int resultIndex, RememberedItem item, boolean toggle) {
        if (resultIndex < 0 || resultIndex >= results.size()) {
            return;
        }
        InventorySearchResult result = results.get(resultIndex);
        if (!supportsWhitelist(result)) {
            return;
        }
        try {
            boolean include = toggle
                && !SearchQueries.hasExactTerm(result.whitelistQuery(), item.itemId(), false);
            String normalizedQuery =
                SearchQueries.withExactItemToggled(result.whitelistQuery(), item, include);
            saveResultWhitelistQuery(resultIndex, normalizedQuery);
        } catch (IOException ignored) {
        }
    }

    /**
     * Stores the normalised query, replaces the card, updates the open edit box when it is on this
     * card, then stores the section as shown. An I/O error from the first write leaves the card
     * unchanged.
     */
    private void saveResultWhitelistQuery(int resultIndex, String query) throws IOException {
        InventorySearchResult result = results.get(resultIndex);
        StorageScope scope = result.container().scope();
        String normalizedQuery = SearchQueries.normalize(query);
        repository.setContainerWhitelistQuery(scope, normalizedQuery);
        results.set(resultIndex, result.withWhitelistQuery(normalizedQuery));
        if (whitelistQueryBox != null
            && whitelistQueryBox.visible
            && scope.equals(whitelistQueryBoxScope)) {
            whitelistQueryBox.setValue(normalizedQuery);
        }
        hiddenWhitelistScopes.remove(scope);
        repository.setContainerWhitelistHidden(scope, false);
        clampScrollOffset();
        notifyRepositoryChanged();
    }

    /**
     * Setting an empty value runs the search box responder, which reports the change and refreshes
     * the results.
     */
    private void clearSearch() {
        searchBox.setValue("");
        searchBox.setFocused(true);
        setFocused(searchBox);
        searchBox.setCursorPosition(0);
        searchBox.setHighlightPos(0);
        syncClearSearchButton();
    }

    private boolean isPlayerInventory(InventorySearchResult result) {
        return result.source() == InventorySearchResult.Source.PLAYER_INVENTORY;
    }

    private boolean canForget(InventorySearchResult result) {
        return result.source() != InventorySearchResult.Source.PLAYER_INVENTORY;
    }

    /**
     * Parses the current search text and checks each container exclusion against the scope's
     * dimension and coordinates. This parse runs on each call, including once per card per frame.
     */
    private boolean isContainerExcluded(InventorySearchResult result) {
        if (!result.waypointEligible()) {
            return false;
        }
        StorageScope scope = result.container().scope();
        for (SearchQueries.ContainerExclusion exclusion
            : SearchQueries.parse(searchBox.getValue()).containerExclusions()) {
            if (exclusion.matches(scope.dimensionId(), scope.x(), scope.y(), scope.z())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or removes this container's exclusion term depending on its current state.
     */
    private void toggleContainerExclusion(InventorySearchResult result) {
        StorageScope scope = result.container().scope();
        boolean currentlyExcluded = isContainerExcluded(result);
        SearchQueryShortcut.AppendResult shortcut = currentlyExcluded
            ? SearchQueryShortcut.removeContainerExclusion(searchBox.getValue(), scope)
            : SearchQueryShortcut.addContainerExclusion(searchBox.getValue(), scope);
        applySearchQueryShortcut(shortcut);
        // Excluding switches the locator to REMOVE_AND_NEXT. A newly excluded active target is
        // cleared and another one requested.
        locatorTargets.setMode(LocatorTargetController.LocatorMode.REMOVE_AND_NEXT);
        syncLocatorModeButton();
        if (!currentlyExcluded && locatorTargets.isActive(scope)) {
            locatorTargets.clear();
            syncRemoveWaypointButton();
            selectNextLocator.accept(List.of(scope));
        }
    }

    /**
     * Focuses the search box and applies the new text and selection; the value change restarts
     * loading through the responder.
     */
    private void applySearchQueryShortcut(SearchQueryShortcut.AppendResult append) {
        searchBox.setFocused(true);
        setFocused(searchBox);
        searchBox.setValue(append.query());
        searchBox.setCursorPosition(append.selectionEnd());
        searchBox.setHighlightPos(append.selectionStart());
    }

    /**
     * The card is removed before the repository forget runs. nextOffset drops by one because that
     * stored row disappears and later pages shift down; a page already loading counted its next
     * offset before the forget, so it is lowered by the forgets made meanwhile. The forget is
     * queued on the same loader, so it runs before any page load requested afterwards.
     */
    private void forgetResult(int index) {
        if (index < 0 || index >= results.size()) {
            return;
        }
        InventorySearchResult result = results.get(index);
        if (!canForget(result)) {
            return;
        }
        StorageScope scope = result.container().scope();
        results.remove(index);
        hiddenWhitelistScopes.remove(scope);
        nextOffset = Math.max(0, nextOffset - 1);
        forgottenWhilePageLoads += loadingMore ? 1 : 0;
        clampScrollOffset();
        // If the forgotten container was the waypoint, it is cleared and the owner is asked for
        // another.
        if (locatorTargets.isActive(scope)) {
            locatorTargets.clear();
            syncRemoveWaypointButton();
            selectNextLocator.accept(List.of(scope));
        }
        try {
            loader.execute(() -> {
                try {
                    repository.forget(scope);
                    notifyRepositoryChanged();
                } catch (IOException ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
        // The list just got shorter, which can bring its bottom within the load threshold.
        loadMoreIfNearBottom();
    }

    /**
     * Each later check overwrites the value, so the leftmost button present decides: 24 for
     * collapse only, 46 with forget, 68 with whitelist. Every non-player card has both extra
     * buttons and gets 68.
     */
    private int headerRightReserved(InventorySearchResult result) {
        int reserved = COLLAPSE_BUTTON_RIGHT_PADDING
            + COLLAPSE_BUTTON_SIZE
            + 4;
        if (canForget(result)) {
            reserved = FORGET_BUTTON_RIGHT_PADDING
                + FORGET_BUTTON_WIDTH
                + 4;
        }
        if (canShowWhitelist(result)) {
            reserved = WHITELIST_BUTTON_RIGHT_PADDING
                + WHITELIST_BUTTON_WIDTH
                + 4;
        }
        return reserved;
    }

    /**
     * Keeps the offset inside 0..totalResultsHeight - resultListHeight after the list height
     * changes.
     */
    private void clampScrollOffset() {
        int maxScroll = Math.max(0, totalResultsHeight() - resultListHeight());
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    /**
     * Both visibility and active follow the controller, so a hidden button cannot be clicked.
     */
    private void syncRemoveWaypointButton() {
        if (removeWaypointButton == null) {
            return;
        }
        boolean hasTarget = locatorTargets.hasActiveTarget();
        removeWaypointButton.visible = hasTarget;
        removeWaypointButton.active = hasTarget;
    }

    private void syncLocatorModeButton() {
        if (locatorModeButton == null) {
            return;
        }
        locatorModeButton.setMessage(locatorModeLabel());
        locatorModeButton.setTooltip(locatorModeTooltip());
    }

    private void syncHighlightAllButton() {
        if (highlightAllButton == null) {
            return;
        }
        highlightAllButton.setMessage(highlightAllLabel());
        highlightAllButton.setTooltip(highlightAllTooltip());
    }

    private void syncWhitelistHighlightButton() {
        if (whitelistHighlightButton == null) {
            return;
        }
        whitelistHighlightButton.setMessage(whitelistHighlightLabel());
        whitelistHighlightButton.setTooltip(whitelistHighlightTooltip());
    }

    /**
     * The switch covers each LocatorMode. A new mode needs a label here and a tooltip in
     * locatorModeTooltip.
     */
    private Component locatorModeLabel() {
        return switch (locatorTargets.mode()) {
            case OFF -> Component.translatable("screen.dalnetro.locator_mode.off");
            case REMOVE -> Component.translatable("screen.dalnetro.locator_mode.remove");
            case REMOVE_AND_NEXT -> Component.translatable("screen.dalnetro.locator_mode.next");
        };
    }

    private Tooltip locatorModeTooltip() {
        return Tooltip.create(switch (locatorTargets.mode()) {
            case OFF -> Component.translatable("screen.dalnetro.locator_mode.off.tooltip");
            case REMOVE -> Component.translatable("screen.dalnetro.locator_mode.remove.tooltip");
            case REMOVE_AND_NEXT -> Component.translatable("screen.dalnetro.locator_mode.next.tooltip");
        });
    }

    private Component highlightAllLabel() {
        return locatorTargets.highlightAllMatchingEnabled()
            ? Component.translatable("screen.dalnetro.highlight_all.on")
            : Component.translatable("screen.dalnetro.highlight_all.off");
    }

    private Tooltip highlightAllTooltip() {
        return Tooltip.create(locatorTargets.highlightAllMatchingEnabled()
            ? Component.translatable("screen.dalnetro.highlight_all.on.tooltip")
            : Component.translatable("screen.dalnetro.highlight_all.off.tooltip"));
    }

    private Component whitelistHighlightLabel() {
        return locatorTargets.whitelistHighlightingEnabled()
            ? Component.translatable("screen.dalnetro.whitelist_highlight.on")
            : Component.translatable("screen.dalnetro.whitelist_highlight.off");
    }

    private Tooltip whitelistHighlightTooltip() {
        return Tooltip.create(locatorTargets.whitelistHighlightingEnabled()
            ? Component.translatable("screen.dalnetro.whitelist_highlight.on.tooltip")
            : Component.translatable("screen.dalnetro.whitelist_highlight.off.tooltip"));
    }

    /**
     * Runs only while the controller's auto-remove is on and a target is active. If the target's
     * card is loaded, only that container is evaluated; a removed target triggers
     * selectNextLocator.
     */
    private void evaluateAutoRemoveAgainstLoadedResults() {
        if (!locatorTargets.autoRemoveActive()) {
            return;
        }
        Optional<LocatorTargetController.LocatorTarget> activeTarget = locatorTargets.activeTarget();
        if (activeTarget.isEmpty()) {
            return;
        }

        for (InventorySearchResult result : results) {
            if (result.waypointEligible()
                && activeTarget.get().scope().equals(result.container().scope())) {
                locatorTargets.evaluateActiveTarget(result.container())
                    .ifPresent(removedScope -> selectNextLocator.accept(List.of(removedScope)));
                return;
            }
        }

        // Skipped while a page is in flight. Once paging is idle, the controller evaluates the
        // target against the whole loaded list.
        if (loadingMore) {
            return;
        }

        locatorTargets.evaluateActiveTargetAgainstResults(results)
            .ifPresent(removedScope -> selectNextLocator.accept(List.of(removedScope)));
    }

    /**
     * Shows the clear button only for non-empty text and narrows the search box to make room for
     * it.
     */
    private void syncClearSearchButton() {
        if (clearSearchButton == null || searchBox == null) {
            return;
        }
        boolean hasQuery = !searchBox.getValue().isEmpty();
        clearSearchButton.visible = hasQuery;
        clearSearchButton.active = hasQuery;
        searchBox.setWidth(searchBoxWidth(hasQuery));
    }

    private int searchBoxWidth(boolean hasClearButton) {
        int width = PANEL_WIDTH - PANEL_MARGIN * 2;
        if (hasClearButton) {
            width -= CLEAR_SEARCH_BUTTON_WIDTH + CLEAR_SEARCH_BUTTON_GAP;
        }
        return width;
    }

    /**
     * Centres the panel horizontally. For example, a window width of 854 gives (854 - 360) / 2 =
     * 247.
     */
    private int panelX() {
        return (width - PANEL_WIDTH) / 2;
    }

    /**
     * Player position for distance labels and paging, in the dimension key from StorageKeys.
     */
    private record PlayerDistanceReference(
        String dimensionId,
        double x,
        double y,
        double z
    ) {
    }

    private record DistanceLabel(String text, int color) {
    }

    /**
     * Screen-space box of a card's whitelist query row, used both to place the edit box and to
     * hit-test clicks.
     */
    private record WhitelistQueryBoxBounds(int x, int y, int width, int height) {
    }

    /**
     * One page outcome posted to the client thread. generation lets applyPageLoadResult drop
     * outcomes from an older refresh.
     */
    private record LoadPageResult(
        int generation,
        boolean firstPage,
        List<InventorySearchResult> results,
        Optional<RememberedContainer> enderChest,
        Map<StorageScope, String> whitelistQueries,
        boolean hasMore,
        int nextOffset,
        String normalizedQuery,
        boolean error
    ) {
        /**
         * Null inputs become empty values and collections are copied, so the record holds no
         * reference to the loader's lists.
         */
        private LoadPageResult {
            results = List.copyOf(results == null ? List.of() : results);
            enderChest = enderChest == null ? Optional.empty() : enderChest;
            whitelistQueries = Map.copyOf(whitelistQueries == null ? Map.of() : whitelistQueries);
            normalizedQuery = normalizedQuery == null ? "" : normalizedQuery;
        }

        static LoadPageResult success(
            int generation,
            boolean firstPage,
            List<InventorySearchResult> results,
            Optional<RememberedContainer> enderChest,
            Map<StorageScope, String> whitelistQueries,
            boolean hasMore,
            int nextOffset,
            String normalizedQuery
        ) {
            return new LoadPageResult(
                generation,
                firstPage,
                results,
                enderChest,
                whitelistQueries,
                hasMore,
                nextOffset,
                normalizedQuery,
                false
            );
        }

        /**
         * A failure carries no results and hasMore false, so paging stops once it is applied.
         */
        static LoadPageResult failure(int generation, boolean firstPage) {
            return new LoadPageResult(
                generation,
                firstPage,
                List.of(),
                Optional.empty(),
                Map.of(),
                false,
                0,
                "",
                true
            );
        }
    }

    /**
     * One repository write found by the cleanups: a normalised container plus the scopes to drop
     * with it.
     */
    private record CleanupWrite(
        RememberedContainer container,
        List<StorageScope> staleScopes
    ) {
        private CleanupWrite {
            staleScopes = List.copyOf(staleScopes == null ? List.of() : staleScopes);
        }
    }

    /**
     * The two-argument constructor starts a mutable list that the grouping loop appends to through
     * containers().
     */
    private record DoubleChestCleanupGroup(
        StorageScope canonicalScope,
        String containerType,
        List<RememberedContainer> containers
    ) {
        DoubleChestCleanupGroup(StorageScope canonicalScope, String containerType) {
            this(canonicalScope, containerType, new ArrayList<>());
        }
    }
}
