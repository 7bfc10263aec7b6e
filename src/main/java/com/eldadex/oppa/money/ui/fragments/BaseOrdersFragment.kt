/*
 * Base fragment for the task list screens, which inflates a shared layout, wires its controls and
 * leaves filling the list to subclasses through loadOrders. onCreateView opens a new
 * DataBaseManager, looks up every view, shows the user's id from AppPreferences, gives the list a
 * vertical layout, and then calls loadOrders. Swipe-to-refresh and onResume call loadOrders again,
 * so on first display it runs twice. Subclasses reach the views through protected fields or
 * matching accessors, all null until onCreateView has run. The copy tile copies the id, the share
 * button sends a referral message, and the rules tile opens RulesActivity.
 */
package com.eldadex.oppa.money.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.ui.activity.RulesActivity
import com.eldadex.oppa.money.utils.DataBaseManager

abstract class BaseOrdersFragment: Fragment() {
    @JvmField protected var tasksRV: RecyclerView? = null
    @JvmField protected var refreshSRL: SwipeRefreshLayout? = null
    @JvmField protected var noTasksTV: TextView? = null
    @JvmField protected var dataBaseManager: DataBaseManager? = null
    /**
     * Being lateinit, this throws UninitializedPropertyAccessException if read before onCreateView
     * assigns it.
     */
    lateinit var noTasksLL: LinearLayout

    @JvmField protected var helpLL: LinearLayout? = null
    @JvmField protected var payoutLL: LinearLayout? = null
    @JvmField protected var referalsLL: LinearLayout? = null
    @JvmField protected var helpGroupLL: LinearLayout? = null
    private var copyLL: LinearLayout? = null
    @JvmField protected var rulesLL: LinearLayout? = null
    private var idTV: TextView? = null

    lateinit var shareBTN2: Button

    /**
     * These accessors return the same references that the JvmField fields expose, so a subclass
     * can use either form.
     */
    protected fun getTasksRV(): RecyclerView? {
        return tasksRV
    }

    protected fun setTasksRV(tasksRV: RecyclerView?) {
        this.tasksRV = tasksRV
    }

    protected fun getRefreshSRL(): SwipeRefreshLayout? {
        return refreshSRL
    }

    protected fun setRefreshSRL(refreshSRL: SwipeRefreshLayout?) {
        this.refreshSRL = refreshSRL
    }

    protected fun getNoTasksTV(): TextView? {
        return noTasksTV
    }

    protected fun setNoTasksTV(noTasksTV: TextView?) {
        this.noTasksTV = noTasksTV
    }

    protected fun getDataBaseManager(): DataBaseManager? {
        return dataBaseManager
    }

    protected fun setDataBaseManager(dataBaseManager: DataBaseManager?) {
        this.dataBaseManager = dataBaseManager
    }


    protected fun getHelpLL(): LinearLayout? {
        return helpLL
    }

    protected fun setHelpLL(helpLL: LinearLayout?) {
        this.helpLL = helpLL
    }

    protected fun getPayoutLL(): LinearLayout? {
        return payoutLL
    }

    protected fun setPayoutLL(payoutLL: LinearLayout?) {
        this.payoutLL = payoutLL
    }

    protected fun getReferalsLL(): LinearLayout? {
        return referalsLL
    }

    protected fun setReferalsLL(referalsLL: LinearLayout?) {
        this.referalsLL = referalsLL
    }

    protected fun getHelpGroupLL(): LinearLayout? {
        return helpGroupLL
    }

    protected fun setHelpGroupLL(helpGroupLL: LinearLayout?) {
        this.helpGroupLL = helpGroupLL
    }

    protected fun getCopyLL(): LinearLayout? {
        return copyLL
    }

    protected fun setCopyLL(copyLL: LinearLayout?) {
        this.copyLL = copyLL
    }

    protected fun getRulesLL(): LinearLayout? {
        return rulesLL
    }

    protected fun setRulesLL(rulesLL: LinearLayout?) {
        this.rulesLL = rulesLL
    }

    protected fun getIdTV(): TextView? {
        return idTV
    }

    protected fun setIdTV(idTV: TextView?) {
        this.idTV = idTV
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        // This manager is closed in onDestroy, so subclasses may use it only between those two
        // calls. A view created again closes the one before.
        dataBaseManager?.closeRealm()
        // The !! throws if the fragment is not attached, which does not happen during
        // onCreateView.
        dataBaseManager = DataBaseManager(context!!)
        activity?.setTitle(getString(R.string.title_tasks))
        val root = inflater.inflate(R.layout.layout_tasks, container, false)
        tasksRV = root.findViewById(R.id.tasksRV)
        noTasksTV = root.findViewById(R.id.noTasksTV)
        refreshSRL = root.findViewById(R.id.refreshSRL)

        helpLL = root.findViewById(R.id.helpLL)
        payoutLL = root.findViewById(R.id.payoutLL)
        referalsLL = root.findViewById(R.id.referalsLL)
        helpGroupLL = root.findViewById(R.id.helpGroupLL)
        copyLL = root.findViewById(R.id.copyLL)
        rulesLL = root.findViewById(R.id.rulesLL)

        idTV = root.findViewById(R.id.idTV)
        // The id is read once, when the view is made, so a later change in preferences shows only
        // after the view is created again.
        idTV!!.text = AppPreferences.getMyId(context!!)

        noTasksLL = root.findViewById(R.id.noTasksLL)

        shareBTN2 = root.findViewById(R.id.shareBTN2)
        shareBTN2.setOnClickListener {
            share()
        }

        // The clip gets an empty label, and the id is read again from preferences on each click
        // rather than taken from idTV.
        copyLL!!.setOnClickListener{
            val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", AppPreferences.getMyId(context!!))
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context!!, R.string.copied, Toast.LENGTH_SHORT).show()
        }

        // The layout manager is set before the first loadOrders, so any adapter that call attaches
        // already has a layout to draw with.
        val layoutManager = LinearLayoutManager(context!!)
        layoutManager.orientation = RecyclerView.VERTICAL
        tasksRV!!.layoutManager = layoutManager

        loadOrders()

        // Nothing in this class turns off the refreshing indicator, so implementations of
        // loadOrders must stop it themselves.
        refreshSRL!!.setOnRefreshListener {
            loadOrders()
        }

        rulesLL!!.setOnClickListener {
            val intent = Intent(activity, RulesActivity::class.java)
            startActivity(intent)
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // This runs every time the fragment comes back into view, including right after the first
        // onCreateView.
        loadOrders()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This closes the manager that the last onCreateView opened. The ?. skips the close when
        // no view was ever created.
        dataBaseManager?.closeRealm()
    }

    /**
     * Implementations are called from three places and must handle repeated calls. They may rely
     * on tasksRV, noTasksTV, refreshSRL and noTasksLL being set.
     */
    abstract fun loadOrders()

    private fun share() {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // The text is the register_with_promo string, a space, the referral id, a space and
            // the link. With referral id A1, the middle of the message reads " A1 ".
            putExtra(Intent.EXTRA_TEXT, getString(R.string.register_with_promo) + " " + AppPreferences.getMyReferalId(context!!) + " http://promo.example")
            putExtra(Intent.EXTRA_SUBJECT, "Sample image")
            // The share is text only.
            type = "text/plain"
        }
        // The chooser makes the user pick a target app each time, under the send_with title.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.send_with)))
    }
}
