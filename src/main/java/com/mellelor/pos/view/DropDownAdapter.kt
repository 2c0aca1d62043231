/*
 * Shows a filterable drop-down of clients or products in one row layout and passes taps to a
 * single callback. The full list stays in items, while visibleItems holds the rows on screen.
 * getCount and getItem read only visibleItems, so no row appears until a filter pass has published
 * a result. The filter picks matches on a background thread, publishResults swaps them into
 * visibleItems and refreshes, and getView fills each row by item type, using the same four
 * TextViews for both kinds.
 */
package com.mellelor.pos.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.mellelor.pos.R
import com.mellelor.pos.lib.LibApp
import com.mellelor.pos.lib.LibHelper
import app.model.Client
import app.model.Product
import w0.NumberUtils

class DropDownAdapter(val items: List<Any>, context: Context) : ArrayAdapter<Any>(context, R.layout.keypad_access_item, R.id.keypad_access_prompt, items) {

    companion object{
    }

    /**
     * Rows currently displayed: empty until publishResults first runs, then rebuilt in full by
     * each filter pass.
     */
    private val visibleItems = mutableListOf<Any>()
    // Listener that receives the clicked item
    private var onItemClickListener: ((Any?) -> Unit)? = null

    // This method allows setting a listener to handle item clicks
    fun setOnItemClickListener(onItemClick: (Any?) -> Unit) {
        onItemClickListener = onItemClick
    }

    private fun bindContact( item: Client, txtPartner: TextView, txtDetails: TextView, txtEmail: TextView, txtBonus: TextView) {
        val s = item.getName()
        val phone = item.getPhone(0)
        val email = item.getEmail(0)
        val discard = item.getCode()
        val balance = item.getBalance()

        txtPartner.setText(s)

        // собираем детали //
        var details = ""
        // A comma separator goes in only once something is already present, so phone "555", an
        // empty email and code "A1" give "555, A1".
        if (phone.length > 0) {
            details += if (details.isEmpty()) phone else ", " + phone
        }

        if (email.length > 0) {
            details += if (details.isEmpty()) email else ", " + email
        }

        if (discard.length > 0) {
            details += if (details.isEmpty()) discard else ", " + discard
        }

        if (details.isEmpty()) {
            txtDetails.setText("")
        } else {
            txtDetails.setText(details)
        }

        // balance
        if (balance > 0.0) {
            // Only a positive balance is shown, in the email view, as the localized title, a colon
            // and the formatted amount. Zero or negative balances hide that view.
            txtEmail.setVisibility(View.VISIBLE)
            var sBalance = LibApp.getInstance().getString(R.string.titles_balance) + ": "
            sBalance += NumberUtils.formatPrice(balance)
            txtEmail.setText(sBalance)
        } else {
            txtEmail.setVisibility(View.GONE)
        }

        // bonus //
        val allowBonuses = item.hasBonusProgram()
        // With a bonus program the discount is formatted with 2 as the second argument. Otherwise
        // a positive discount is divided by 100 before formatting, and a zero or negative one
        // hides the view.
        if (allowBonuses) {
            // процент
            var sBonus: String = NumberUtils.formatNumber(item.getDiscount(), 2, "")
            txtBonus.setVisibility(View.VISIBLE)
            txtBonus.setText(sBonus) // просто проценты

        } else if (item.getDiscount() > 0) {
            // фиксированная скидка
            var sBonus: String = NumberUtils.formatNumber(item.getDiscount() / 100.0, 0, false)
            txtBonus.setVisibility(View.VISIBLE)
            txtBonus.setText(sBonus)
        } else {
            txtBonus.setVisibility(View.GONE)
        }
    }

    /**
     * Reuses the client row views: the name goes in the first, the categories joined by commas in
     * the second, and the price with the currency suffix in the view the client row uses for
     * balance. The fourth view stays hidden, as getView left it.
     */
    private fun bindProduct(p: Product, txtName: TextView?, txtCategory: TextView?, txtPrice: TextView?, txtRemains: TextView?) {
        if (txtName != null) txtName.setText(p.getName())
        if (txtCategory != null) txtCategory.setText(p.getCategories().joinToString(", ")) // категория
        if (txtPrice != null) txtPrice.setVisibility(View.VISIBLE)
        if (txtPrice != null) txtPrice.setText(NumberUtils.formatPrice(p.getPrice()) + " " + LibHelper.getCurrency())
    }

    private fun notifyItemClicked(item: Any?, f: View) {
        // Notify the listener that an item has been clicked
        onItemClickListener?.invoke(item)
    }

    /**
     * Each call returns a new filter whose two callbacks pass data only through FilterResults and
     * visibleItems.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filterResults = FilterResults()

                // Проверяем, какой тип данных содержит список (Клиенты или Продукты)
                val listType = if (items.isNotEmpty()) items[0] else null

                // The first element decides how the whole list is cast and matched, so every item
                // must share its type. An empty pattern keeps all items, and a non-empty pattern
                // over a list of neither type leaves values null.
                if (charSequence.length == 0) {
                    // Если фильтрация не задана, отображаем все элементы
                    filterResults.values = items
                    filterResults.count = items.size
                } else {
                    val filterPattern = charSequence.toString()

                    if (listType is Client) {
                        val filteredClients = mutableListOf<Client>()
                        for (client in items) {
                            if ((client as Client).matches(filterPattern)) {
                                filteredClients.add(client)
                            }
                        }
                        filterResults.values = filteredClients
                        filterResults.count = filteredClients.size
                    }

                    if (listType is Product) {
                        val filteredProducts = mutableListOf<Product>()
                        for (product in items) {
                            if ((product as Product).matches(filterPattern)) {
                                filteredProducts.add(product)
                            }
                        }
                        filterResults.values = filteredProducts
                        filterResults.count = filteredProducts.size
                    }
                }

                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                visibleItems.clear()
                // Null values fall back to showing the full list.
                if (results?.values != null) {
                    visibleItems.addAll(results.values as List<Any>)
                } else {
                    visibleItems.addAll(items)
                }
                notifyDataSetChanged()
            }
        }
    }

    override fun getCount(): Int {
        return visibleItems.size
    }

    override fun getItem(position: Int): Any? {
        return visibleItems[position]
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Get the data item for this position
        val item: Any? =  getItem(position)

        // The base ArrayAdapter inflates or reuses the row and writes the item's text, fetched
        // through the overridden getItem, into the prompt view. The bind methods then overwrite
        // it.
        val f: View = super.getView(position, convertView, parent)
        if (item==null) return convertView ?: f

        val txtPartner = f.findViewById<TextView>(R.id.keypad_access_prompt)
        val txtDetails: TextView = f.findViewById<TextView>(R.id.keypad_access_details)
        val txtEmail: TextView = f.findViewById<TextView>(R.id.keypad_access_email)
        val txtBonus: TextView = f.findViewById<TextView>(R.id.keypad_access_balance)

        // Every row starts from the same visibility state, because a recycled row may still carry
        // the previous item's settings. The bind methods then show only the views they use.
        txtPartner.setVisibility(View.VISIBLE)
        txtDetails.setVisibility(View.VISIBLE)

        txtEmail.setVisibility(View.GONE)
        txtBonus.setVisibility(View.GONE)

        if (item is Client) bindContact(item, txtPartner, txtDetails, txtEmail, txtBonus)
        if (item is Product) bindProduct(item, txtPartner, txtDetails, txtEmail, txtBonus)

        // Return the completed view to render on screen
        f.setOnClickListener{notifyItemClicked(item, it)}
        return f
    }
}
