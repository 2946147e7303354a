/*
 * Shows the installed apps as a selectable list on the notification filter selection screen. The
 * view model is taken from the host activity, so the fragment and activity share its state. The
 * list starts empty and is filled each time the view model's unfilteredApps changes. The binding
 * exists only between onCreateView and onDestroyView.
 */
package app.notification

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.FragApplistBinding
import app.launcher.AppInfo
import callbacks.AppSelectionCallback
import com.belvirio.dumbphonelauncher.notification.AppsViewModel
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity

class SelectNotificationFilterFragment : Fragment() {
    private var _binding: FragApplistBinding? = null
    /**
     * Throws if read outside the view's lifetime, since onDestroyView sets the backing field to
     * null.
     */
    private val binding get() = _binding!!
    lateinit var viewModel: AppsViewModel
    private var host: FilterHostActivity? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is kept only when the activity implements FilterHostActivity; otherwise it
        // stays null.
        if (context is FilterHostActivity) {
            host = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragApplistBinding.inflate(inflater, container, false)
        // Scoped to requireActivity(), so the view model is shared with the activity and outlives
        // this fragment's view.
        viewModel = ViewModelProvider(requireActivity())[AppsViewModel::class.java]
        val root: View = binding.root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val appsListRecyclerView = binding.recyclerView
        val context = requireContext()
        val apps = ArrayList<AppInfo>()
        val callback = AppSelectionCallback(2, this)
        val appsAdapter = AppListAdapter(context, apps, callback)
        appsListRecyclerView.adapter = appsAdapter
        appsListRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, so the
        // adapter is never updated after the binding is released.
        viewModel.unfilteredApps.observe(
            viewLifecycleOwner,
            Observer { dataSet: List<AppInfo> ->
                AdapterListUpdater(appsAdapter, 1).invoke(dataSet)
            })
        // The scroll listener is added only when onAttach saw a FilterHostActivity host.
        if (host != null) {
            appsListRecyclerView.addOnScrollListener(
                KeyboardHideScrollListener(
                    (host as SelectNotificationFilterActivity?)!!,
                    1
                )
            )
        }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
