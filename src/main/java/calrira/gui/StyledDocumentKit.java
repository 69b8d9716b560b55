/*
 * Supplies a view factory that gives each run of text a LabelView with no minimum width. Every
 * other element gets the view StyledEditorKit would make.
 */
package calrira.gui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The output pane's editor kit: styled text whose long runs without spaces, such as numbers with
 * many digits, wrap at the pane's edge instead of widening it.
 */
public class StyledDocumentKit extends StyledEditorKit {
   private final ViewFactory factory = new ViewFactory() {
      public View create(Element element) {
         if (AbstractDocument.ContentElementName.equals(element.getName())) {
            return new LabelView(element) {
               @Override
               public float getMinimumSpan(int axis) {
                  return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
               }
            };
         }
         // Reached through StyledDocumentKit.super because this class's getViewFactory returns
         // this factory, and calling it here would recurse.
         return StyledDocumentKit.super.getViewFactory().create(element);
      }
   };

   @Override
   public ViewFactory getViewFactory() {
      return factory;
   }
}
