/*
 * Presents a modal filter editor for a catalog, laid out for D-pad navigation: a column of six
 * category buttons on the left and a grid of choices for the selected category on the right. Edits
 * go to a private draft copy of the initial CatalogFilter, and the apply callback receives the
 * draft only when the apply button is pressed. Closing the dialog discards the draft. show() must
 * run before render(), because show() creates the summary label and the grid that render() fills.
 * Each category switch or choice click calls render() again to refresh the summary, the category
 * highlights and the grid.
 */
package films.hapbox

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Year

class CatalogFiltersDialog(internal val activity: Activity, initial: CatalogFilter, private val apply: (CatalogFilter) -> Unit) {
    /**
     * category indexes into categories and picks what current(), values() and the column count
     * show. summary and options are set only inside show(), so calling render() earlier fails on
     * uninitialized lateinit properties.
     */
    private val dialog = Dialog(activity); private var draft = initial; private var category = 0; private lateinit var summary: TextView; private lateinit var options: GridView
    /**
     * year is read once at construction and is the newest entry of both year lists.
     */
    private val categories = listOf("Год: от", "Год: до", "Жанр", "Страна", "Рейтинг", "Сортировка"); private val buttons = mutableListOf<Button>(); private val year = Year.now().value
    internal fun dp(n:Int)=TvTheme.dp(activity,n)
    /**
     * Returns the draft's value for the active category as the same text values() produces, so
     * render() can match it by string equality. For example, rating 7 gives "От 7".
     */
    private fun current() = when(category){0->draft.from.toString();1->draft.to.toString();2->draft.genre.ifBlank{"Все жанры"};3->draft.country.ifBlank{"Все страны"};4->if(draft.rating==0)"Любой" else "От "+draft.rating;else->draft.sort}
    /**
     * Years run from the current year down to 1888. The first entry of the genre, country and
     * rating lists means no filter, and the click handler maps index 0 to an empty string or 0.
     */
    private fun values() = when(category){0,1->(1888..year).reversed().map{it.toString()};2->listOf("Все жанры","комедия","драма","триллер","ужасы","боевик","криминал","детектив","приключения","фантастика","фэнтези","мультфильм","документальный","семейный","история","аниме");3->listOf("Все страны","Россия","СССР","США","Великобритания","Франция","Германия","Япония","Корея Южная","Канада","Индия","Китай","Италия","Испания");4->listOf("Любой","От 5","От 6","От 7","От 8","От 9");else->listOf("Популярные","Новые","Рейтинг","Больше сидов")}
    @Suppress("DEPRECATION") fun show(){
        val root=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(24),dp(20),dp(24),dp(20));background=TvTheme.surface(activity,TvTheme.SURFACE,18,TvTheme.CARD)}
        root.addView(LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL;addView(TvTheme.label(activity,"Фильтры",24),LinearLayout.LayoutParams(0,dp(36),1f));addView(TvTheme.button(activity,"Закрыть"){dialog.dismiss()},LinearLayout.LayoutParams(dp(110),dp(38)))})
        summary=TvTheme.label(activity,"",11,TvTheme.MUTED); root.addView(summary,LinearLayout.LayoutParams(-1,dp(30)).apply{topMargin=dp(6);bottomMargin=dp(12)})
        // A click or a D-pad right press on a category button selects that category, rebuilds the
        // grid and moves focus into it. The focus listener paints a focused button brighter than
        // the selected one and gives unselected, unfocused buttons no border.
        val body=LinearLayout(activity); body.addView(LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;categories.forEachIndexed{index,title->val b=TvTheme.button(activity,title){category=index;render();options.requestFocus()};b.maxLines=1;b.minHeight=0;b.minimumHeight=0;b.setOnFocusChangeListener{_,has->b.background=TvTheme.surface(activity,if(has)0xFF17417A.toInt() else if(category==index)0xFF15335B.toInt() else TvTheme.SURFACE,10,if(has||category==index)TvTheme.BLUE else 0)};b.setOnKeyListener{_,code,e->if(code==KeyEvent.KEYCODE_DPAD_RIGHT&&e.action==KeyEvent.ACTION_DOWN){category=index;render();options.requestFocus();true}else false};buttons+=b;addView(b,LinearLayout.LayoutParams(-1,dp(38)).apply{bottomMargin=dp(7)})}},LinearLayout.LayoutParams(dp(155),-1).apply{rightMargin=dp(20)})
        // Pressing left in the first grid column returns focus to the current category button
        options=GridView(activity).apply{horizontalSpacing=dp(10);verticalSpacing=dp(10);stretchMode=GridView.STRETCH_COLUMN_WIDTH;isVerticalScrollBarEnabled=false;selector=TvTheme.surface(activity,0,10,TvTheme.BLUE);setDrawSelectorOnTop(true);setOnKeyListener{_,code,e->if(code==KeyEvent.KEYCODE_DPAD_LEFT&&e.action==KeyEvent.ACTION_DOWN&&(selectedItemPosition<0||selectedItemPosition%numColumns==0)){buttons[category].requestFocus();true}else false}}
        body.addView(options,LinearLayout.LayoutParams(0,-1,1f)); root.addView(body,LinearLayout.LayoutParams(-1,0,1f))
        // Reset keeps query, serial and allTypes from the draft, and every other field takes
        // CatalogFilter's defaults. Apply closes the dialog before handing over the draft.
        root.addView(LinearLayout(activity).apply{gravity=Gravity.END or Gravity.CENTER_VERTICAL;addView(TvTheme.button(activity,"Сбросить"){draft=CatalogFilter(query=draft.query,serial=draft.serial,allTypes=draft.allTypes);render()},LinearLayout.LayoutParams(dp(140),dp(44)).apply{rightMargin=dp(12)});addView(TvTheme.button(activity,"Применить","filter",true){dialog.dismiss();apply(draft)},LinearLayout.LayoutParams(dp(180),dp(44)))},LinearLayout.LayoutParams(-1,dp(52)).apply{topMargin=dp(14)})
        // The transparent window background lets the rounded surface of root show, with the screen
        // behind dimmed to 70%.
        dialog.setContentView(root);dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));dialog.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);dialog.window?.setDimAmount(.7f);dialog.show()
        // Screen size in dp, with margins, capped at 840x480 dp
        val wdp=(activity.resources.displayMetrics.widthPixels/activity.resources.displayMetrics.density).toInt(); val hdp=(activity.resources.displayMetrics.heightPixels/activity.resources.displayMetrics.density).toInt(); dialog.window?.setLayout(dp(minOf(840,wdp-40)),dp(minOf(480,hdp-32))); render(); buttons[0].requestFocus()
    }
    private fun render(){
        summary.text="${draft.from}–${draft.to} · ${draft.genre.ifBlank{"Все жанры"}} · ${draft.country.ifBlank{"Все страны"}} · ${if(draft.rating==0)"Любой рейтинг" else "★ от ${draft.rating}"}"
        // Repaints every category button so that only the active one keeps the selected colour and
        // border.
        buttons.forEachIndexed{i,b->b.background=TvTheme.surface(activity,if(i==category)0xFF15335B.toInt() else TvTheme.SURFACE,10,if(i==category)TvTheme.BLUE else 0)}
        // Years use 5 columns, ratings 3, and genres, countries and sort options 2.
        val data=values(); val selected=current(); options.numColumns=when(category){0,1->5;2->2;4->3;else->2}
        // A new adapter is built on each render, and it captures this category's list and selected
        // value.
        options.adapter=object:BaseAdapter(){override fun getCount()=data.size;override fun getItem(position:Int)=data[position];override fun getItemId(position:Int)=position.toLong();@Suppress("DEPRECATION") override fun getView(position:Int,convertView:android.view.View?,parent:android.view.ViewGroup):android.view.View{val t=(convertView as? TextView)?:TvTheme.label(activity,"",12);t.text=data[position];t.gravity=Gravity.CENTER;t.maxLines=2;t.ellipsize=TextUtils.TruncateAt.END;t.setPadding(dp(9),dp(5),dp(9),dp(5));t.background=TvTheme.surface(activity,if(data[position]==selected)0xFF17417A.toInt() else TvTheme.CARD,10,if(data[position]==selected)TvTheme.BLUE else 0);t.layoutParams=AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,dp(44));t.contentDescription=data[position]+(if(data[position]==selected) " · выбрано" else "");return t}}
        // Year picks keep from ≤ to. Choosing 2020 as "from" while to is 2010 sets both to 2020.
        // Choosing 1990 as "to" while from is 2000 sets from to 1990. "От 7" parses to rating 7
        // via the text after the space.
        options.setOnItemClickListener{_,_,index,_->val v=data[index]; draft=when(category){0->draft.copy(from=v.toInt(),to=maxOf(draft.to,v.toInt()));1->draft.copy(from=minOf(draft.from,v.toInt()),to=v.toInt());2->draft.copy(genre=if(index==0)"" else v);3->draft.copy(country=if(index==0)"" else v);4->draft.copy(rating=if(index==0)0 else v.substringAfter(' ').toInt());else->draft.copy(sort=v)}; render(); options.requestFocus(); options.setSelection(index)}
        // If the current value is not in the list, indexOf gives -1, which is coerced to the first
        // item.
        options.setSelection(data.indexOf(selected).coerceAtLeast(0))
    }
}
