/*
 * Shared base for the list screens: it inflates a view binding, attaches one DataValueAdapter to a
 * RecyclerView, and switches the progress bar and empty-state panel as the app's connection state
 * changes. Subclasses implement observeData and push rows through updateData. The hasRows flag
 * records whether rows are on screen, so a later disconnect or error message does not cover
 * existing data. The binding is only valid between onCreateView and onDestroyView, which nulls it
 * and resets the adapter cache and the flag.
 */
package com.evlenor.obdscanner.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionState
import com.evlenor.obdscanner.databinding.FragmentDataListBinding
import com.evlenor.obdscanner.ui.adapter.DataItem
import com.evlenor.obdscanner.ui.adapter.DataValueAdapter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Fragment base para exibição de dados
 */
abstract class BaseDataFragment : Fragment() {

    private var _binding: FragmentDataListBinding? = null
    /**
     * Throws outside the onCreateView to onDestroyView window, because _binding is null there.
     */
    protected val binding get() = _binding!!

    /**
     * Created once per fragment instance, so it outlives each view and is reattached by
     * setupRecyclerView every time a new view is created.
     */
    protected val adapter = DataValueAdapter()
    /**
     * True when the last list passed to updateData was non-empty; while it is true, showEmptyState
     * keeps the panel hidden.
     */
    private var hasRows = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDataListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        // Both collectors run in the view lifecycle scope, so they are cancelled with the view
        // rather than touching a nulled binding.
        observeConnectionState()
        observeData()
    }

    private fun setupRecyclerView() {
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@BaseDataFragment.adapter
            // Desabilita animações de item
            itemAnimator = null
        }
    }

    private fun observeConnectionState() {
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops the handling of an older state when a newer one arrives; each
            // branch only changes visibility and the message text.
            SuzukiOBDApp.connectionState.collectLatest { state ->
                when (state) {
                    ConnectionState.CONNECTED -> {
                        binding.emptyState.visibility = View.GONE
                        binding.progressBar.visibility = View.GONE
                    }
                    ConnectionState.DISCONNECTED -> {
                        showEmptyState("Conecte ao dispositivo para iniciar")
                    }
                    ConnectionState.CONNECTING -> {
                        binding.emptyState.visibility = View.GONE
                        binding.progressBar.visibility = View.VISIBLE
                    }
                    ConnectionState.ERROR -> {
                        showEmptyState("Erro de conexão")
                    }
                }
            }
        }
    }

    abstract fun observeData()

    protected fun showEmptyState(message: String) {
        binding.progressBar.visibility = View.GONE
        // Example: a disconnect after DTC rows are shown leaves hasRows true, so the panel stays
        // GONE and only its message text changes.
        binding.emptyState.visibility = if (hasRows) View.GONE else View.VISIBLE
        binding.tvEmptyMessage.text = message
    }

    protected fun hideEmptyState() {
        binding.emptyState.visibility = View.GONE
    }

    protected fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE
    }

    protected fun hideLoading() {
        binding.progressBar.visibility = View.GONE
    }

    protected fun updateData(items: List<DataItem>) {
        // An empty list clears the flag but does not show the panel; the panel only reappears on
        // the next showEmptyState call.
        hasRows = items.isNotEmpty()
        if (hasRows) {
            hideEmptyState()
        }
        adapter.submitList(items)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter.clearCache()
        // Reset so the next view's empty-state logic starts as if no rows were shown.
        hasRows = false
        // Detaching the adapter unregisters the old list view, which it would otherwise keep.
        binding.recyclerView.adapter = null
        // Nulled last, because the adapter detach on the line above still needs the binding.
        _binding = null
    }
}
