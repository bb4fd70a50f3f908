/*
 * Shows a list of services in a bottom sheet, hands the tapped row's name and id to a
 * BankNameClickListener, then closes itself. onCreateView reads the list back from the fragment
 * arguments. onAttach takes the listener from the host context before the view is built, so by the
 * first click either a listener exists or attaching has already failed.
 */
package com.jalnevex.sixstar.utility

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalnevex.sixstar.R
import com.jalnevex.sixstar.adapter.ServiceListProfileAdapter
import com.jalnevex.sixstar.model.Service

/**
 * Shows the given services in a bottom sheet list and reports the tapped one to a
 * BankNameClickListener. The services travel in the arguments, so a sheet that the system
 * recreates (after a rotation) lists them again.
 */
class BottomSheetBankName() : BottomSheetDialogFragment() {

    /**
     * Builds the arguments Bundle that onCreateView reads. A sheet made with the empty constructor
     * has no arguments, so requireArguments throws.
     */
    constructor(arrayList: ArrayList<Service>) : this() {
        arguments = Bundle().apply { putSerializable(Constants.SERVICES, arrayList) }
    }

    private var mBottomSheetListener: BankNameClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_service_position_list, container, false)

        val arrayList = requireArguments().getSerializable(Constants.SERVICES) as ArrayList<Service>
        val myListAdapter = ServiceListProfileAdapter(requireActivity(), arrayList)
        view.findViewById<ListView>(R.id.listView_bank_name).adapter = myListAdapter
        view.findViewById<ListView>(R.id.listView_bank_name).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val service = myListAdapter.getItem(position)!!
            mBottomSheetListener!!.onBankNameClick(service.service_name, service.id)
            dismiss()
        }

        // Keep the list scrollable inside the bottom sheet
        view.findViewById<ListView>(R.id.listView_bank_name).setOnTouchListener { v, event ->
            when (event.action) {
                // On touch down the parent stops taking the gesture, so drags scroll the list
                // instead of moving the sheet; on touch up the parent may intercept again. The
                // event still reaches the list's own onTouchEvent, and returning true marks it
                // handled.
                MotionEvent.ACTION_DOWN -> {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP -> {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            v.onTouchEvent(event)
            true
        }

        return view
    }

    fun setOnBankNameClickListener(mBottomSheetListener: BankNameClickListener) {
        this.mBottomSheetListener = mBottomSheetListener
    }

    /**
     * Replaces any listener set earlier through setOnBankNameClickListener with the host context.
     * A host that doesn't implement BankNameClickListener fails here with a ClassCastException
     * carrying the context's string.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mBottomSheetListener = context as BankNameClickListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString())
        }

    }

    interface BankNameClickListener {
        fun onBankNameClick(service_name: String, service_id: Int)
    }
}
