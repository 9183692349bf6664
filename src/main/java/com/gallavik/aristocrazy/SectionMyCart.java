/*
 * Shows the shopping cart as a table of item rows with a subtotal, a reward line and a checkout
 * button, all read from the shared State.cart. renderCart opens a progress dialog and registers
 * globalCartListener with State.cart.await; the listener's onAlways rebuilds the table and
 * dismisses that dialog. Tapping a row's remove view opens a yes/no dialog carrying the cart item;
 * on yes the item is removed and renderCart runs again. The action bar is set up again on resume
 * and on child back stack changes, but only when no child fragment is stacked.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gallavik.aristoMeets.models.AristoMeetsProduct;
import com.gallavik.aristoUtils.Products;
import com.gallavik.aristoUtils.Tummy;
import com.gallavik.aristocrazy.base.App;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.BaseFragment;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.dialog.AristoDialog;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.aristocrazy.views.LoadingOrEmptyView;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SectionMyCart extends BaseFragment
    implements AristoDialog.OnDialogButtonClickListener, FragmentManager.OnBackStackChangedListener {
  /**
   * Tag under which the remove confirmation is shown on the child fragment manager.
   */
  private static final String removeProdDiagTag = "removeProdDiagTag";

  private AristoProgressDialog progressDialog;
  private Button checkoutButton;
  private TableLayout table;
  private TextView subtotalTextView;
  private TextView tummiesText;

  /**
   * The same instance is passed to await in renderCart and to noLongerWait in onDestroyView, so
   * the field must not be replaced between the two calls.
   */
  private MeetsListener<MeetsCart> globalCartListener = new MeetsListener<MeetsCart>() {
    @Override
    public void onDone(MeetsCart model) { /*No need*/ }

    @Override
    public void onFail(MeetsCart model, Exception e) { /*No need*/ }

    @Override
    public void onAlways(MeetsCart model, Exception e) {
      // Keeps the table's first child and drops every row from an earlier render, so a re-render
      // after a removal does not stack duplicate rows; checkout stays disabled unless items are
      // found below.
      table.removeViews(1, table.getChildCount() - 1);
      checkoutButton.setEnabled(false);

      LayoutInflater inflater = LayoutInflater.from(getActivity());
      Resources res = getResources();
      View.OnClickListener removeClickListener = new RemoveProductListener();
      // Two decimals with a euro sign, e.g. a subtotal of 12.5 shows as "€12.50".
      subtotalTextView.setText(String.format("€%.2f", State.cart.getSubtotal()));
      List<MeetsCart.Item> items = State.cart.getItems();
      if (items != null && items.size() > 0) {
        for (MeetsCart.Item cartItem : items) {
          TableRow row = (TableRow) inflater.inflate(R.layout.partial_cart_list_item_row_full, null);
          TextView productName = (TextView) row.findViewById(R.id.productName);
          productName.setText(cartItem.getName());
          TextView productQty = (TextView) row.findViewById(R.id.productQuantity);
          // Quantity is a double and "%.0f" prints it with no decimals, e.g. 2.0 shows as "2".
          productQty.setText(String.format("%.0f", cartItem.getQuantity()));
          TextView productPrice = (TextView) row.findViewById(R.id.productPrice);
          productPrice.setText(String.format("€%.2f", cartItem.getPrice()));

          // Without a related product the row gets no thumbnail and no configuration text.
          AristoMeetsProduct product = (AristoMeetsProduct) cartItem.getRelatedProduct();
          if (product != null) {
            ImageView imageView = (ImageView) row.findViewById(R.id.productImage);
            App app = (App) getActivity().getApplication();
            app.imageFactory.loadFromUrlForImageView(res, product.getImageUrl("thumbnail"), imageView);
            // Only configurable products get the description line showing the chosen
            // configuration; other rows keep the layout's default visibility for it.
            if ("configurable".equals(product.getType())) {
              TextView prodDescription = (TextView) row.findViewById(R.id.productDescription);
              MeetsProduct.ConfigurationsData configData = product.getConfigurationData();
              prodDescription.setText(Products.getConfigurationText(getActivity(), configData, cartItem.getConfiguration(), false));
              prodDescription.setVisibility(View.VISIBLE);
            }
          }
          View removeView = row.findViewById(R.id.productRemove);
          // One listener serves every row, so the tag is how RemoveProductListener knows which
          // cart item was tapped.
          removeView.setTag(cartItem);
          removeView.setOnClickListener(removeClickListener);
          table.addView(row);
        }

        tummiesText.setText(getTummiesText(State.cart.getItemsTotalQuantity()));
        // LinkMovementMethod lets links in the reward HTML respond to taps.
        tummiesText.setMovementMethod(LinkMovementMethod.getInstance());
        checkoutButton.setEnabled(true);
      } else {
        // Empty cart: an empty-state view takes the place of the item rows, the reward line is
        // hidden and checkout stays disabled.
        LoadingOrEmptyView emptyView = new LoadingOrEmptyView(getActivity());
        emptyView.showEmpty().setEmptyTextSize(LoadingOrEmptyView.ContentSize.SMALL);
        table.addView(emptyView);
        tummiesText.setVisibility(View.GONE);
      }
      // Runs in both branches, closing the dialog that renderCart opened.
      progressDialog.dismiss();
    }

  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setupActionBar();
    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.section_my_cart, container, false);
    ViewGroup globalCartInfo = (ViewGroup) v.findViewById(R.id.cartGlobalInfoContainer);
    globalCartInfo.addView(inflater.inflate(R.layout.partial_cart_global_info_short, globalCartInfo, false));

    table = (TableLayout) v.findViewById(R.id.shoppingTable);
    tummiesText = (TextView) v.findViewById(R.id.tummiesText);
    subtotalTextView = (TextView) v.findViewById(R.id.subtotal);

    checkoutButton = (Button) v.findViewById(R.id.checkout);
    checkoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Intent i = new Intent(getActivity(), ActivityCartAddress.class);
        startActivity(i);
      }
    });
    // Lets onBackStackChanged restore this screen's action bar when child fragments are popped; it
    // is unregistered in onDestroyView.
    getChildFragmentManager().addOnBackStackChangedListener(this);
    renderCart();

    return v;
  }

  @Override
  public void onDestroyView() {
    // Stops the cart from calling back into views that are being destroyed.
    State.cart.noLongerWait(globalCartListener);
    getChildFragmentManager().removeOnBackStackChangedListener(this);
    super.onDestroyView();
  }

  private void setupActionBar() {
    BaseActivity activity = (BaseActivity) getActivity();
    activity.setActionBarTitle(getString(R.string.shopping_section).toUpperCase(), false);
    activity.hideUpButton();
    initActionBarIfPossible();
    showActionBarIfPossible(activity.getSupportActionBar());
  }

  private void showActionBarIfPossible(ActionBar actionBar) {
    if (actionBar != null) {
      actionBar.show();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    setupActionBarIfNeeded();
  }

  @Override
  public void onBackStackChanged() {
    setupActionBarIfNeeded();
  }

  private void renderCart() {
    final FragmentActivity activity = getActivity();
    // Shown on the activity's fragment manager and dismissed only by globalCartListener.onAlways.
    progressDialog = AristoProgressDialog.createAndShow(activity.getSupportFragmentManager(),
        activity.getString(R.string.loadingProducts));
    State.cart.await(globalCartListener);
  }

  @Override
  public String getViewName() {
    return getString(R.string.shopping_section);
  }

  /**
   * Puts the tapped row's cart item into the confirmation dialog's data so that
   * onDialogButtonClick can read it back.
   */
  class RemoveProductListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      AristoDialog.confirm(getChildFragmentManager(), removeProdDiagTag,
          getString(R.string.removeAllProductItemsConfirm), R.string.yes, R.string.no)
          .setData((MeetsCart.Item) v.getTag());
    }
  }

  @Override
  public void onDialogButtonClick(AristoDialog dialog, int buttonTextId) {
    // Only the yes button acts; "no" or any other button leaves the cart as it is.
    if (buttonTextId == R.string.yes) {
      MeetsCart.Item item = (MeetsCart.Item) dialog.getData();
      State.cart.removeItem(item);
      // Awaits the cart again, so the table is rebuilt once the removal is reflected.
      renderCart();
    }
  }

  private Spanned getTummiesText(double itemsTotalQuantity) {
    // The cast truncates the quantity, e.g. 3.7 items counts as 3.
    final Map<Tummy, Integer> tummies = Tummy.computeTummies((int) itemsTotalQuantity);

    String text = "";
    Resources res = getResources();
    Iterator<Map.Entry<Tummy, Integer>> it = tummies.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry<Tummy, Integer> tummyInfo = it.next();

      // Joins entries as "A, B and C": a comma goes before every entry except the last, which is
      // preceded by the localized "and". A single entry gets no separator.
      if (text.length() > 0) {
        text = text + (it.hasNext() ? ", " : " " + getString(R.string.and_separator) + " ");
      }
      text = text + getTummyText(res, tummyInfo.getKey(), tummyInfo.getValue());
    }

    SpannableString spannableText = new SpannableString(text);
    // Colors the whole tummy list; the span stays attached when the text is inserted below.
    spannableText.setSpan(new ForegroundColorSpan(res.getColor(R.color.pink1)), 0, spannableText.length(),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

    // TextUtils.replace swaps the literal "%s" in the parsed HTML for the spanned text, which
    // keeps the color span that String.format would lose.
    return (Spanned) TextUtils.replace(Html.fromHtml(getString(R.string.tummies_reward)),
        new String[] {"%s"}, new CharSequence[] {spannableText});
  }

  /**
   * The four named types use fixed strings and any other type uses the plural form for qty; each
   * is then filled with qty and the plural word for tummy.
   */
  private String getTummyText(Resources res, Tummy tummy, int qty) {
    String tummyString;
    switch (tummy.getType()) {
      case Tummy.TYPE_SILVER:
        tummyString = getString(R.string.silver_tummies);
        break;
      case Tummy.TYPE_SILVER_GOLD:
        tummyString = getString(R.string.silver_gold_tummies);
        break;
      case Tummy.TYPE_GOLD:
        tummyString = getString(R.string.gold_tummies);
        break;
      case Tummy.TYPE_GOLD_DIAMOND:
        tummyString = getString(R.string.gold_diamond_tummies);
        break;
      default:
        tummyString = res.getQuantityString(R.plurals.normal_tummies, qty);
        break;
    }

    return String.format(tummyString, qty, res.getQuantityString(R.plurals.tummy, qty));
  }

  private void setupActionBarIfNeeded() {
    // A count of zero means the cart itself is on screen, not a child fragment with its own action
    // bar.
    if (getChildFragmentManager().getBackStackEntryCount() == 0) {
      setupActionBar();
    }
  }
}
