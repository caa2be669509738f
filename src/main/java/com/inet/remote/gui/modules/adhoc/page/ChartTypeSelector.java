/*
 * Shows four drop-downs of chart-type icon buttons (bar, line, area, pie/ring) in a row and keeps
 * one selected option across all of them. Each group's DefaultingOptionList remembers its last
 * chosen option, whose icon becomes that group's toggle image. A button click, or an external
 * selectChart call, updates the shared selected option. selectChart then restyles every group, so
 * only the group holding the selection looks active and only one button across all grids carries
 * the selected style. Button clicks finally notify the registered change listeners.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.ChartVO.ChartType;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.style.AdHocStyles;

import echopointng.DropDown;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.layout.RowLayoutData;

/**
 * Row of drop downs for selecting a chart type.
 *
 */
public class ChartTypeSelector extends Row {

	/**
	 * Each list holds its vertical variants first and its horizontal ones second; the grid uses
	 * half the list size as its column count, so the two halves appear as two rows.
	 */
	private DefaultingOptionList<ChartTypeOption> barChartOptions = new DefaultingOptionList<ChartTypeOption>();

	private DefaultingOptionList<ChartTypeOption> lineChartOptions = new DefaultingOptionList<ChartTypeOption>();

	private DefaultingOptionList<ChartTypeOption> areaChartOptions = new DefaultingOptionList<ChartTypeOption>();

	private DefaultingOptionList<ChartTypeOption> ringChartOptions = new DefaultingOptionList<ChartTypeOption>();

	/**
	 * A set, so adding the same listener twice notifies it only once; the notification order is
	 * not defined.
	 */
	private HashSet<ChangeListener> changeListeners = new HashSet<ChangeListener>();

	/**
	 * Single selection shared by all groups; it starts as the bar group's default, its first
	 * entry.
	 */
	private ChartTypeOption selected = null;

	private List<ChartGroupDropDown> groups = new ArrayList<ChartGroupDropDown>(4);

	/**
	 * The one button across all drop-downs that carries the selected style, so a selection in one
	 * group can unstyle a button in another.
	 */
	private Component highlightedButton;

	/**
	 * Creates the ChartTypeSelector and populates it with all needed drop downs and their options.
	 */
	public ChartTypeSelector() {
		super();

		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar2D.png"), ChartType.Bar_2D));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar2DStacked.png"), ChartType.Bar_2D_Stacked));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar2DPercent.png"), ChartType.Bar_2D_Percent));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar3D.png"), ChartType.Bar_3D));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar3DStacked.png"), ChartType.Bar_3D_Stacked));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar3DPercent.png"), ChartType.Bar_3D_Percent));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar2D_H.png"), ChartType.Bar_2D, true));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar2DStacked_H.png"), ChartType.Bar_2D_Stacked,
				true));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar2DPercent_H.png"), ChartType.Bar_2D_Percent,
				true));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar3D_H.png"), ChartType.Bar_3D, true));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar3DStacked_H.png"), ChartType.Bar_3D_Stacked,
				true));
		barChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chBar3DPercent_H.png"), ChartType.Bar_3D_Percent,
				true));
		// Every list needs a default before buildGroups runs, because updateImage dereferences
		// getDefault() to set the toggle icon.
		barChartOptions.setDefaultIndex(0);

		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLine.png"), ChartType.Line));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLineStacked.png"), ChartType.Line_Stacked));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLinePercent.png"), ChartType.Line_Percent));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLine_M.png"), ChartType.Line_Marker));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLineStacked_M.png"), ChartType.Line_Marker_Stacked));
		lineChartOptions
				.add(new ChartTypeOption(AdHocIcons.getIcon("chLinePercent_M.png"), ChartType.Line_Marker_Percent));

		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLine_H.png"), ChartType.Line, true));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLineStacked_H.png"), ChartType.Line_Stacked,
				true));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLinePercent_H.png"), ChartType.Line_Percent,
				true));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLine_M_H.png"), ChartType.Line_Marker, true));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLineStacked_M_H.png"),
				ChartType.Line_Marker_Stacked, true));
		lineChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chLinePercent_M_H.png"),
				ChartType.Line_Marker_Percent, true));
		lineChartOptions.setDefaultIndex(0);

		areaChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chArea2DStacked.png"), ChartType.Area_2D_Stacked));
		areaChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chArea2DPercent.png"), ChartType.Area_2D_Percent));
		areaChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chArea3DStacked.png"), ChartType.Area_3D_Stacked));
		areaChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chArea3DPercent.png"), ChartType.Area_3D_Percent));
		areaChartOptions
				.add(new ChartTypeOption(AdHocIcons.getIcon("chArea2DStacked_H.png"), ChartType.Area_2D_Stacked, true));
		areaChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chArea2DPercent_H.png"), ChartType.Area_2D_Percent,
				true));
		areaChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chArea3DStacked_H.png"), ChartType.Area_3D_Stacked,
				true));
		areaChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chArea3DPercent_H.png"), ChartType.Area_3D_Percent,
				true));
		areaChartOptions.setDefaultIndex(0);

		ringChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chPie2D.png"), ChartType.Pie_2D));
		ringChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chPie3D.png"), ChartType.Pie_3D));
		ringChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chRing2D.png"), ChartType.Ring_2D));
		ringChartOptions.add(new ChartTypeOption(AdHocIcons.getIcon("chRing3D.png"), ChartType.Ring_3D));
		ringChartOptions.setDefaultIndex(0);

		// Must be set before buildGroups so that the matching button is created with the selected
		// style.
		selected = barChartOptions.getDefault();
		buildGroups();
	}

	/**
	 * Constructs the chart type selector by attaching the chart type drop downs to the outer container.
	 */
	private void buildGroups() {
		RowLayoutData layout = new RowLayoutData();
		layout.setInsets(new Insets(0));

		groups.add(new ChartGroupDropDown(barChartOptions, "barCharts"));
		groups.add(new ChartGroupDropDown(lineChartOptions, "lineCharts"));
		groups.add(new ChartGroupDropDown(areaChartOptions, "areaCharts"));
		groups.add(new ChartGroupDropDown(ringChartOptions, "ringCharts"));

		for (ChartGroupDropDown group : groups) {
			group.setLayoutData(layout);
			add(group);
		}
	}

	/**
	 * Add a change listener to this selector. It will trigger on every selection.
	 * 
	 * @param listener The listener to add.
	 */
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	/**
	 * Fires a change event to all change listeners.
	 */
	private void fireChangeEvent() {
		ChangeEvent changeEvent = new ChangeEvent(this);
		for (ChangeListener cl : changeListeners) {
			cl.stateChanged(changeEvent);
		}
	}

	/**
	 * Gets the currently selected {@link ChartTypeOption}.
	 * 
	 * @return The selected option.
	 */
	public ChartTypeOption getSelected() {
		return selected;
	}

	/**
	 * Selects the first option matching the chart type and orientation and refreshes the highlighting of all drop
	 * downs.
	 * 
	 * @param chartType the chart type.
	 * @param horizontal true if horizontal selected.
	 */
	public void selectChart(ChartType chartType, boolean horizontal) {
		// Stops at the first option whose type and orientation both match; if none matches,
		// selected keeps its previous value.
		search: for (ChartGroupDropDown group : groups) {
			for (ChartTypeOption option : group.getOptions()) {
				if (option.getChartType() == chartType && option.isHorizontal() == horizontal) {
					selected = option;
					group.updateHighlight(true);
					break search;
				}
			}
		}

		// The second pass sets each group's active or plain style from whether it contains
		// selected, which clears the active look of the previously chosen group; buttons are
		// restyled only in the matched group.
		for (ChartGroupDropDown group : groups) {
			group.updateHighlight(false);
		}
	}

	/**
	 * ArrayList of chart options that remembers a default option.
	 * 
	 * @param <T> ChartTypeOption
	 */
	private static class DefaultingOptionList<T> extends ArrayList<T> {

		/**
		 * The default option.
		 */
		private T defaultValue;

		/**
		 * Set the default value to the element at the index, if the index is within the list.
		 * 
		 * @param index the index.
		 */
		public void setDefaultIndex(int index) {
			// Out-of-range indexes, including negative ones, leave the default unchanged.
			if (size() > index && index >= 0) {
				defaultValue = get(index);
			}
		}

		/**
		 * Sets the default option.
		 * 
		 * @param defaultValue The new default option.
		 */
		public void setDefault(T defaultValue) {
			this.defaultValue = defaultValue;
		}

		/**
		 * Gets the default option, or null if it is not contained in this list.
		 */
		public T getDefault() {
			// ChartTypeOption keeps Object equality, so contains matches only the same instance;
			// an unset default also yields null.
			return contains(defaultValue) ? defaultValue : null;
		}
	}

	/**
	 * Drop down class for choosing chart options.
	 *
	 */
	private class ChartGroupDropDown extends DropDown implements ActionListener {
		private final DefaultingOptionList<ChartTypeOption> options;

		private final Grid grid;

		private Label toggleLabel;

		/**
		 * Instantiates a ChartGroupDropDown consisting of a grid with (options / 2) columns.
		 * 
		 * @param options the chart options to display
		 * @param renderId the render id.
		 */
		public ChartGroupDropDown(DefaultingOptionList<ChartTypeOption> options, String renderId) {
			this.setPopUpOnRollover(true);
			this.setPopUpNextToToggle(false);
			this.setStyleName(AdHocStyles.dropDownChartSelect.getName());

			this.options = options;

			toggleLabel = new Label("");

			// Uses half the option count as columns, rounded down: the 12 bar options give 6
			// columns in 2 rows, and the 4 pie/ring options give 2 columns.
			grid = new Grid(options.size() / 2);
			for (ChartTypeOption option : options) {
				Button button = new Button(option.getImage());
				// The render id is the type's text without underscores followed by the
				// orientation; for example, a type whose text is Bar_3D gives Bar3Dtrue in its
				// horizontal form.
				button.setRenderId(option.chartType.toString().replaceAll("_", "") + option.horizontal);
				if (option != selected) {
					button.setStyleName(AdHocStyles.buttonChartSelect.getName());
				} else {
					button.setStyleName(AdHocStyles.buttonChartSelectSelected.getName());
					highlightedButton = button;
				}
				button.addActionListener(this);
				grid.add(button);
			}

			updateImage();
			this.setTarget(toggleLabel);
			this.setPopUp(grid);

			this.setRenderId(renderId);
		}

		public DefaultingOptionList<ChartTypeOption> getOptions() {
			return options;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Buttons were added in option order, so a button's grid index is also its index in
			// options.
			Component[] buttons = grid.getComponents();
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] == e.getSource()) {
					selected = options.get(i);
					options.setDefaultIndex(i);
					// selectChart finds this same option again, since each type and orientation
					// pair appears only once across the four lists, and then refreshes all groups.
					selectChart(selected.getChartType(), selected.isHorizontal());
					break;
				}
			}
			// The popup is closed and listeners are notified even if no button matched the event
			// source.
			setExpanded(false);
			fireChangeEvent();
		}

		/**
		 * Uses the group's default option for all three toggle states; a default that is not
		 * contained in the list makes getDefault return null, and this line then throws.
		 */
		private void updateImage() {
			ImageReference ref = options.getDefault().getImage();
			setToggleIcon(ref);
			setToggleRolloverIcon(ref);
			setTogglePressedIcon(ref);
		}

		/**
		 * Makes selected this group's default when it belongs here and sets the active or plain
		 * drop-down style. With select true, it also moves the selected button style to the
		 * default's button and gives the others the plain style.
		 */
		public void updateHighlight(boolean select) {
			if (options.contains(selected)) {
				options.setDefault(selected);
				setStyleName(AdHocStyles.dropDownChartSelectActive.getName());
			} else {
				setStyleName(AdHocStyles.dropDownChartSelect.getName());
			}
			updateImage();
			if (!select) {
				return;
			}
			Component[] buttons = grid.getComponents();
			for (int i = 0; i < buttons.length; i++) {
				if (options.get(i) == options.getDefault()) {
					if (highlightedButton != null) {
						highlightedButton.setStyleName(AdHocStyles.buttonChartSelect.getName());
					}
					buttons[i].setStyleName(AdHocStyles.buttonChartSelectSelected.getName());
					highlightedButton = buttons[i];
				} else {
					buttons[i].setStyleName(AdHocStyles.buttonChartSelect.getName());
				}
			}
		}
	}

	/**
	 * Simple struct class holding the returned chart option information.
	 *
	 */
	public static class ChartTypeOption {
		/**
		 * Options can be created only inside ChartTypeSelector because both constructors are
		 * private. The same type appears twice in the bar, line and area lists, told apart by
		 * horizontal.
		 */
		private ImageReference image;

		private ChartType chartType;

		private boolean horizontal = false;

		private ChartTypeOption(ImageReference image, ChartType type) {
			this.image = image;
			this.chartType = type;
		}

		private ChartTypeOption(ImageReference image, ChartType type, boolean horizontal) {
			this.image = image;
			this.chartType = type;
			this.horizontal = horizontal;
		}

		/**
		 * Get image.
		 * 
		 * @return the image.
		 */
		public ImageReference getImage() {
			return image;
		}

		/**
		 * Get chart type.
		 * 
		 * @return the chart type.
		 */
		public ChartType getChartType() {
			return chartType;
		}

		/**
		 * Get horizontal.
		 * 
		 * @return the horizontal.
		 */
		public boolean isHorizontal() {
			return horizontal;
		}
	}
}
