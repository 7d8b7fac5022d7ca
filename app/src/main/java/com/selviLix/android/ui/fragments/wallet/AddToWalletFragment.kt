/*
 * Collects a top-up amount and hands it to the progress sheet that performs the wallet top-up. The
 * app token comes from the fragment arguments and is kept for the click handler. As the user
 * types, the button label is rebuilt to echo the entered text. A tap parses the field as a whole
 * number and navigates to the progress dialog with the amount and token in a bundle.
 */
package com.selviLix.android.ui.fragments.wallet

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.selviLix.android.R
import com.selviLix.android.databinding.FragmentAddToWalletBinding

internal class AddToWalletFragment : Fragment() {

    private lateinit var binding: FragmentAddToWalletBinding
    private lateinit var appToken: String
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAddToWalletBinding.inflate(layoutInflater)
        binding.callback = this
        // requireArguments() throws if the fragment has no arguments, and !! throws if "appToken"
        // is absent; either way the screen fails before any view is shown.
        appToken = requireArguments().getString("appToken")!!
        binding.addToWalletToolbar.setNavigationOnClickListener { navigateUpOnClick(it) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.addToWalletEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val proceedToAddToWallet =
                    requireContext().getString(R.string.proceed_to_add_to_wallet)
                val rupee = requireContext().getString(R.string.rupee)
                val addToWalletAmount = s.toString()
                // Rebuilt from scratch on every edit using the raw text, so it shows the input
                // even when it is not a valid number; typing "250" yields " <proceed text> <rupee
                // text> 250", and clearing the field leaves the label ending with the rupee text.
                binding.addToWalletButton.text = " $proceedToAddToWallet $rupee $addToWalletAmount"
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        binding.addToWalletButton.setOnClickListener { onAddToWalletClick(it) }
    }

    private fun onAddToWalletClick(view: View) {
        // toIntOrNull() gives null when the field is empty, non-numeric or beyond Int
        // range; the tap is then ignored.
        val amount = binding.addToWalletEditText.text.toString().toIntOrNull() ?: return
        // The amount goes under the key "AddToWalletOrderId", which the progress dialog reads with
        // getInt, so both sides must use the same key.
        val bundle = bundleOf(
            "AddToWalletOrderId" to amount,
            "appToken" to appToken
        )
        findNavController().navigate(
            R.id.action_addToWalletFragment_to_addToWalletProgressDialogFragment, bundle
        )
    }

    private fun navigateUpOnClick(view: View) {
        findNavController().navigateUp()
    }
}
