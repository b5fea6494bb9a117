/*
 * Serves as the app's home screen: it builds a toolbar with a navigation drawer, hosts a fragment
 * in the content frame, and routes taps from toolbar and drawer buttons to other screens, web
 * pages or outside apps. The layout and home fragment are set up in onChangeLocale rather than
 * onCreate, so every view lookup here depends on that call having run. Each resume refreshes the
 * toolbar favourite icon from the stored favourite list. Back presses first close an open drawer,
 * then need a second press within three seconds to leave.
 */
package hk.obvotix.gamway;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity
  extends ABActivity
{
  /**
   * Fragment that setFragment places into the content frame; onChangeLocale sets it to a new
   * HomeFragment each time it runs.
   */
  Fragment fragment = null;
  boolean navsubmenuopen = false;
  /**
   * Toolbar favourite icon, looked up again on each changeMyfavbtn call.
   */
  ImageView myfav;
  @Override
 
  public void onCreate(Bundle savedInstanceState) {
    // Only delegates to the superclass; the content view is not set here.
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onChangeLocale(){
    super.onChangeLocale();

    // Setting the content view here rebuilds the whole screen, so the toolbar, drawer toggle and
    // home fragment are recreated with it each time this method runs.
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Hides the action bar title text while keeping the toolbar as the support action bar.
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    // Syncs the toggle's drawer icon with the drawer's current open or closed state.
    toggle.syncState();

    fragment = new HomeFragment();
    setFragment();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the icon on each return, so favourites changed on another screen show up here.
    changeMyfavbtn();
  }
  /**
   * Takes a View parameter, the shape an XML onClick attribute requires.
   */
  public void openMyfav(View v) {
    checkMyfav();
  }


  public void checkMyfav()
  {
    Intent nextScr = new Intent(this, MyFavList.class);
    this.startActivity(nextScr);
  }


  public void changeMyfavbtn()
  {
    // Any exception, such as a null or empty list or a missing toolbar view before the layout is
    // set, is swallowed and leaves the icon as it was.
    try
    {
      String[] favprop_list = myFavUtility.getFavoriteList(this);
      myfav = findViewById(R.id.toolbar_myfav);

      // Only the first entry decides the icon: a list such as {"12"} shows the added icon, while
      // {""} shows the plain one.
      if (favprop_list[0].length() > 0) {
        myfav.setImageResource(R.drawable.toobar_icon_fav_added);
      } else {
        myfav.setImageResource(R.drawable.toobar_icon_fav);
      }
    }
    catch (Exception e) {}
  }

  public void setFragment() {
    // Does nothing while no fragment is set.
    if (fragment != null) {
      FragmentManager fm = this.getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      // Replace removes any fragment already in flContent, so repeated calls keep only one there.
      transaction.replace(R.id.flContent, this.fragment);
      // commit schedules the change rather than applying it at once.
      transaction.commit();
    }
  }

  // keywordsearch
  public void openKeywordSearch(View v) {
    Intent i = new Intent(this, SearchActivity.class);
    startActivity(i);
  }

  // mapsearch
  public void openMapSearch(View v) {
    Intent i = new Intent(this, MapSearchV2.class);
    startActivity(i);
  }

  // prop search
  public void openPropSearcher(View v) {
    Intent i = new Intent(this, PropSearcher.class);
    startActivity(i);
  }

  /**
   * Dispatches drawer button taps by view id; ids not listed fall to the default branch and do
   * nothing. Most web entries open WebViewer with a title string and a link built from the website
   * resource, a page name and the query os=mobile&lang= plus Language.getLang, so a lang of en
   * gives website + bankval.php?os=mobile&lang=en.
   */
  public void navBtnClick(View v) {
    Intent i;
    Bundle bun;
    DrawerLayout drawer;
    switch (v.getId()) {

        case R.id.navbtn_b_wpenquiry:
          openwpenquiry();
          break;

        case R.id.navbtn_home:
          // Home only closes the drawer, since this screen is already the home screen.
          drawer = this.findViewById(R.id.drawer_layout);
          drawer.closeDrawer(GravityCompat.START);
          break;

        case R.id.navbtn_bankval:
          i = new Intent(this, WebViewer.class);
          bun = new Bundle();
          bun.putString("title", getResources().getString(R.string.Bank_Valuation));
          bun.putString("link", getResources().getString(R.string.website) + "bankval.php?os=mobile&lang=" + Language.getLang(this));
          i.putExtras(bun);
          startActivity(i);
          break;
        case R.id.navbtn_search_special:
          startActivity(new Intent(MainActivity.this, PropList.class));
          break;

        case R.id.navbtn_profile:
            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.Nav_Profile));
            bun.putString("link", getResources().getString(R.string.website) + "profile.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

          // 分行
        case R.id.navbtn_branch:
            i = new Intent(this, BranchList.class);
            startActivity(i);
            break;

          // joinus
        case R.id.navbtn_joinus:
            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.Recruit));
            bun.putString("link", getResources().getString(R.string.website) + "recruit.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

          // school
        case R.id.navbtn_school:
            // 學校網絡 url
            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.School_Network));
            bun.putString("link", getResources().getString(R.string.website) + "school.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

          // 情報貼士
        case R.id.navbtn_life:
            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.Life_info));
            bun.putString("link", getResources().getString(R.string.website) + "link.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

          // useful link
        case R.id.navbtn_links:

            // 其他連結 url
            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.Useful_Links));
            bun.putString("link", getResources().getString(R.string.website) + "links.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

        case R.id.navbtn_ournews:
            startActivity(new Intent(MainActivity.this, NewsList.class));

            break;

          // market
        case R.id.navbtn_marketnews:


            startActivity(new Intent(MainActivity.this, MarketNewsList.class));

            break;

          // firsthand
        case R.id.navbtn_search_fh:
          i = new Intent(this, WebViewer.class);
          bun = new Bundle();
          bun.putString("title", getResources().getString(R.string.Firsthand));
          // This entry alone also passes overrideUrlLoading as true in the extras.
          bun.putBoolean("overrideUrlLoading", true);
          bun.putString("link", getResources().getString(R.string.website) + "firsthand.php?os=mobile&lang=" + Language.getLang(this));
          i.putExtras(bun);
          startActivity(i);
          break;

        case R.id.navbtn_search_p360:
          i = new Intent(this, WebViewer.class);
          bun = new Bundle();
          bun.putString("title", getResources().getString(R.string.Property_360));
          bun.putString("link", getResources().getString(R.string.website) + "property360_list.php?os=mobile&lang=" + Language.getLang(this));
          i.putExtras(bun);
          startActivity(i);
          break;

        case R.id.navbtn_search_youtube:

            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.Nav_Youtube));
            bun.putString("link", getResources().getString(R.string.website) + "youtube.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

          // floor plan
        case R.id.navbtn_floorplan:
            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.Floor_Plan));
            bun.putString("link", getResources().getString(R.string.website) + "floorplan.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

          // HOS
        case R.id.navbtn_hos:

            // 屋苑資訊 url
            i = new Intent(this, WebViewer.class);
            bun = new Bundle();
            bun.putString("title", getResources().getString(R.string.HOS_Info));
            bun.putString("link", getResources().getString(R.string.website) + "house.php?os=mobile&lang=" + Language.getLang(this));
            i.putExtras(bun);
            startActivity(i);
            break;

        case R.id.navbtn_mortgage:
          startActivity(new Intent(MainActivity.this, MortCalEx.class));
            break;

          // 放盤新聞
        case R.id.navbtn_pnews:
          i = new Intent(this, ArtList.class);
          bun = new Bundle();
          // The article list is keyed by the fixed author_code string passed in the extras.
          bun.putString("author_code", "PHK_NEWSPROP");
          i.putExtras(bun);
          startActivity(i);
          break;

          // trans search
        case R.id.navbtn_trans:
          i = new Intent(this, TranSearcher.class);
          startActivity(i);
          break;

          // Listing
        case R.id.navbtn_listing:
            startActivity(new Intent(MainActivity.this, Listing.class));

            break;

          // My Fav
        case R.id.navbtn_myfav:
          checkMyfav();
          break;

        case R.id.navbtn_b_fb:

          // Opens the page through whatever app handles ACTION_VIEW for that URL.
          i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/"));
          startActivity(i);
          break;

      case R.id.navbtn_b_wechat:
        // The QR image is opened as a plain URL on the website through ACTION_VIEW, not inside
        // WebViewer.
        String wc_img_path = getResources().getString(R.string.website) + "img/wechatqrcode.png";
        i = new Intent(Intent.ACTION_VIEW, Uri.parse(wc_img_path));
        startActivity(i);
        break;



      case R.id.navbtn_b_email:
          final Intent intent = new Intent(Intent.ACTION_SEND);
          // The rfc822 type limits the chooser to apps that handle mail; subject and body start
          // empty.
          intent.setType("message/rfc822");
          intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@company.example"});
          intent.putExtra(Intent.EXTRA_SUBJECT, "");
          intent.putExtra(Intent.EXTRA_TEXT, "");
          // createChooser makes the user pick a mail app each time rather than using a default.
          startActivity(Intent.createChooser(intent, getResources().getString(R.string.Please_select_the_mail_application)));
          break;
        // 設定
      case R.id.navbtn_b_setting:
          startActivity(new Intent(MainActivity.this, Setting.class));
          break;
        default:
          break;
    }


  }

  public void openwpenquiry() {

    // Opens a chat link for a fixed phone number through an ACTION_VIEW intent.
    String url = "https://api.whatsapp.com/send?phone=85200000000";
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    startActivity(i);

  }
  /**
   * View-taking wrapper so the same enquiry can be wired from layout clicks as well as from the
   * drawer.
   */
  public void openwp(View v){
    openwpenquiry();
  }





  /**
   * Set by the first back press outside the drawer and cleared three seconds later.
   */
  private boolean doubleBackToExitPressedOnce = false;
  @Override
  public void onBackPressed() {

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // An open drawer absorbs the press without touching the exit flag.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    }
    else {
      // Example: a press at 0 s sets the flag and shows the toast, and one at 2 s exits; if the
      // second comes at 4 s the flag has been cleared, so it only shows the toast again.
      if (doubleBackToExitPressedOnce) {
        super.onBackPressed();
        return;
      }

      this.doubleBackToExitPressedOnce = true;
      Toast.makeText(this, this.getResources().getString(R.string.Click_More_Once_Exit), Toast.LENGTH_SHORT).show();

      // reset the exit flag after the double-press window has passed
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          // Runs on the thread that created the Handler, here the UI thread, so the flag is
          // written on the same thread where onBackPressed reads it.
          doubleBackToExitPressedOnce = false;
        }
      }, 3000);
    }

  }

}
