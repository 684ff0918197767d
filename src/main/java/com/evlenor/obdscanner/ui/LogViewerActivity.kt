/*
 * Shows Logger entries in a scrolling list and keeps it up to date as new entries arrive. onCreate
 * loads a snapshot from Logger.getLogs() into the shared `logs` list, then registers a listener
 * that appends each new entry. LogAdapter reads that same list by reference, so every change to it
 * is followed by a notify call. The binding and adapter must exist before loadLogs runs or the
 * listener is registered, because both touch them. The listener is removed in onDestroy. Sharing
 * writes a report to the cache directory, offers it through a FileProvider URI, and falls back to
 * the clipboard if that fails.
 */
package com.evlenor.obdscanner.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.databinding.ActivityLogViewerBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Activity para visualizar logs de conexão em tempo real.
 */
class LogViewerActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "LOG_VIEWER"
    }
    
    private lateinit var binding: ActivityLogViewerBinding
    private lateinit var logAdapter: LogAdapter
    /**
     * Backs both the RecyclerView and the shared report text; the adapter holds this exact list,
     * so edits only appear on screen after a matching notify call.
     */
    private val logs = mutableListOf<Logger.LogEntry>()
    
    /**
     * runOnUiThread keeps the list change and the adapter notification on the main thread,
     * whichever thread calls the listener. For example, with 10 entries the new one lands at index
     * 10, and that position is inserted and scrolled to.
     */
    private val logListener: (Logger.LogEntry) -> Unit = { entry ->
        runOnUiThread {
            logs.add(entry)
            logAdapter.notifyItemInserted(logs.size - 1)
            binding.rvLogs.scrollToPosition(logs.size - 1)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        Logger.info(TAG, "LogViewerActivity criada")
        
        setupToolbar()
        setupRecyclerView()
        setupButtons()
        
        // Must run after setupRecyclerView, because it notifies logAdapter, which is created
        // there.
        loadLogs()
        
        // Adiciona listener para atualizações em tempo real
        Logger.addListener(logListener)
    }
    
    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }
    
    private fun setupRecyclerView() {
        logAdapter = LogAdapter(logs)
        binding.rvLogs.apply {
            layoutManager = LinearLayoutManager(this@LogViewerActivity)
            adapter = logAdapter
        }
    }
    
    private fun setupButtons() {
        binding.btnClearLogs.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Limpar Logs")
                .setMessage("Tem certeza que deseja limpar todos os logs?")
                .setPositiveButton("Sim") { _, _ ->
                    Logger.clearLogs()
                    // Clears the local copy as well as Logger's store so the screen matches it;
                    // notifyDataSetChanged is used because every position goes away at once.
                    logs.clear()
                    logAdapter.notifyDataSetChanged()
                    Toast.makeText(this, "Logs limpos", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Não", null)
                .show()
        }
        
        binding.btnShareLogs.setOnClickListener {
            shareLogs()
        }
    }
    
    /**
     * Replaces rather than appends, so calling it again does not duplicate entries. The scroll is
     * skipped on an empty list because logs.size - 1 would be -1.
     */
    private fun loadLogs() {
        logs.clear()
        logs.addAll(Logger.getLogs())
        logAdapter.notifyDataSetChanged()
        
        if (logs.isNotEmpty()) {
            binding.rvLogs.scrollToPosition(logs.size - 1)
        }
        
        Logger.info(TAG, "Carregados ${logs.size} logs")
    }
    
    private fun shareLogs() {
        try {
            val logContent = buildString {
                appendLine("========================================")
                appendLine("SUZUKI OBD SCANNER - LOG DE CONEXÃO")
                appendLine("========================================")
                // Uses the device locale and clock at the moment of sharing, not the time of any
                // entry.
                appendLine("Data: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
                appendLine("Total de entradas: ${logs.size}")
                appendLine("========================================")
                appendLine()
                
                logs.forEach { entry ->
                    appendLine(entry.toString())
                }
                
                appendLine()
                appendLine("========================================")
                appendLine("FIM DO LOG")
                appendLine("========================================")
            }
            
            // Salva em arquivo temporário
            val logsDir = File(cacheDir, "logs")
            if (!logsDir.exists()) logsDir.mkdirs()
            
            // The millisecond timestamp gives each share its own file name instead of overwriting
            // an earlier report.
            val logFile = File(logsDir, "obd_log_${System.currentTimeMillis()}.txt")
            logFile.writeText(logContent)
            
            // Gera URI via FileProvider
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", logFile)
            
            // The file is passed as a content URI in EXTRA_STREAM with a read grant so the
            // receiving app can open a file in this app's private cache. The authority
            // "$packageName.fileprovider" must match a FileProvider declared with that authority,
            // or getUriForFile throws and control reaches the catch below.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Deloria - Logs")
                putExtra(Intent.EXTRA_TEXT, "Logs de conexão OBD-II anexados.")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            startActivity(Intent.createChooser(shareIntent, "Compartilhar Logs"))
        } catch (e: Exception) {
            // Any failure while building, writing, resolving the URI or launching the chooser ends
            // up here. The clipboard fallback copies Logger.getLogFileContent(), not the formatted
            // report built above.
            Logger.error(TAG, "Erro ao compartilhar logs: ${e.message}")
            Toast.makeText(this, "Erro ao compartilhar logs", Toast.LENGTH_SHORT).show()
            
            // Fallback: copia para clipboard
            try {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("OBD Logs", Logger.getLogFileContent())
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Logs copiados para área de transferência", Toast.LENGTH_SHORT).show()
            } catch (e2: Exception) {
                Logger.error(TAG, "Erro ao copiar logs: ${e2.message}")
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops Logger callbacks from reaching this activity's binding and adapter
        // once it is destroyed.
        Logger.removeListener(logListener)
        Logger.info(TAG, "LogViewerActivity destruída")
    }
    
    /**
     * Adapter para a lista de logs.
     */
    inner class LogAdapter(
        private val entries: List<Logger.LogEntry>
    ) : RecyclerView.Adapter<LogAdapter.ViewHolder>() {
        
        /**
         * Looks up the four row views once per holder, so binding a recycled row does not search
         * the layout again.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTimestamp: TextView = view.findViewById(R.id.tvTimestamp)
            val levelIndicator: View = view.findViewById(R.id.levelIndicator)
            val tvTag: TextView = view.findViewById(R.id.tvTag)
            val tvMessage: TextView = view.findViewById(R.id.tvMessage)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_log, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = entries[position]
            
            holder.tvTimestamp.text = entry.formattedTimestamp()
            holder.tvTag.text = "[${entry.tag}]"
            holder.tvMessage.text = entry.message
            
            // Cor do indicador baseada no nível
            val colorRes = when (entry.level) {
                Logger.Level.DEBUG -> R.color.log_debug
                Logger.Level.INFO -> R.color.log_info
                Logger.Level.WARNING -> R.color.log_warning
                Logger.Level.ERROR -> R.color.log_error
                Logger.Level.SUCCESS -> R.color.log_success
            }
            
            holder.levelIndicator.setBackgroundColor(
                ContextCompat.getColor(holder.itemView.context, colorRes)
            )
            
            // Set on every bind because holders are recycled and must not keep the previous
            // entry's handler. Rows whose entry has a null rawData ignore the click.
            holder.itemView.setOnClickListener {
                // Mostra dados raw em um dialog se disponível
                entry.rawData?.let { rawData ->
                    AlertDialog.Builder(this@LogViewerActivity)
                        .setTitle("Dados Raw")
                        .setMessage(rawData)
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Copiar") { _, _ ->
                            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("Raw Data", rawData)
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(this@LogViewerActivity, "Copiado!", Toast.LENGTH_SHORT).show()
                        }
                        .show()
                }
            }
        }
        
        /**
         * Reads the shared list's current size, so it is only consistent with the screen when
         * every change to the list has been followed by a notify call.
         */
        override fun getItemCount() = entries.size
    }
}
