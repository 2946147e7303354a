/*
 * Shows the filterable app list in a fragment. The view model is shared with the host activity,
 * and its filteredApps live data feeds an AppListAdapter through ObserverDelegate and
 * AdapterListUpdater. The view binding lives from onCreateView to onDestroyView, and the observer
 * is tied to the view lifecycle, so it stops with the view. When the host is a selection listener,
 * the list also gets a scroll listener that hides the keyboard.
 */
package app.notification

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.FragApplistBinding
import app.launcher.AppInfo
import callbacks.AppSelectionCallback
import com.belvirio.dumbphonelauncher.notification.AppsViewModel
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity

class NotificationAppsFragment : Fragment() {

    private var listener: AppSelectionListener? = null
    private var binding: FragApplistBinding? = null

    lateinit var viewModel: AppsViewModel

    /**
     * listener is set only when the host implements AppSelectionListener. Otherwise onViewCreated
     * attaches no scroll listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AppSelectionListener) {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragApplistBinding.inflate(inflater, container, false)

        // Scoped to the activity, so the fragment and its host share one AppsViewModel instance.
        viewModel = ViewModelProvider(requireActivity())[AppsViewModel::class.java]

        return binding?.root
    }

    override fun onDestroyView() {
        // Cleared so the fragment doesn't hold on to the destroyed view hierarchy.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        // Starts empty; rows arrive with the first live data value.
        val displayList: ArrayList<AppInfo> = ArrayList<AppInfo>()

        val adapter = AppListAdapter(
            context = context,
            items = displayList,
            sortCallback = AppSelectionCallback(1, this)
        )

        binding?.recyclerView?.adapter = adapter
        binding?.recyclerView?.layoutManager = LinearLayoutManager(requireContext())

        val appsLiveData = viewModel.filteredApps
        val run = AdapterListUpdater(adapter, 0)
        // Uses viewLifecycleOwner rather than the fragment, so observation ends at onDestroyView
        // and a recreated view doesn't leave an older observer active.
        appsLiveData.observe(viewLifecycleOwner, ObserverDelegate(run, 1))

        listener?.let {
            // The cast assumes a listener host is a SelectNotificationFilterActivity; any other
            // implementer throws ClassCastException here.
            val activity = it as SelectNotificationFilterActivity
            binding?.recyclerView?.addOnScrollListener(
                KeyboardHideScrollListener(activity, 0)
            )
        }
    }
}
