package view;

import views.UserLabelView;

/**
 * The label editing screen; its presenter drives it as any UserLabelView.
 */
public interface LabelView extends UserLabelView {
}
