/*
 * Shows a paged list of market news read from an XML feed, and opens a tapped item's link in
 * WebViewer. onChangeLocale resets the paging state and starts InitTask, which downloads the first
 * page off the UI thread and then builds the list and its click handler. Later pages come through
 * ListAdapter's cacheInBackground and appendCachedData. Every page follows the same order:
 * downloadXML fills the d* arrays and lastCount, then appendRecord moves them into the m* lists
 * and advances recordStart, so a download must always come before its append.
 */
package hk.obvotix.gamway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MarketNewsList extends ABListActivity {
  
  private Activity activity;
  private LayoutInflater inflater;
  InitTask initTask;
  
  /**
   * Accumulated records, one entry per list row, kept at equal length so a row position indexes
   * all four lists alike.
   */
  ArrayList<String> mSno = new ArrayList<String>();
  ArrayList<String> mNewsdate = new ArrayList<String>();
  ArrayList<String> mNewstitle = new ArrayList<String>();
  ArrayList<String> mLink = new ArrayList<String>();
  
  /**
   * Staging arrays for one downloaded page, sized to its number of result elements; a slot stays
   * null when the feed omitted that field.
   */
  private String[] dSno;
  private String[] dNewsdate;
  private String[] dNewstitle;
  private String[] dLink;
  
  /**
   * Offset of the next page to request, advanced by lastCount in appendRecord; after two full
   * pages it is 40.
   */
  int recordStart = 0;
  final int recordCount = 20;
  /**
   * Records in the most recent download, or 0 after a failure.
   */
  int lastCount = 0;
     
  public static class ViewHolder {
    TextView textNewsdate;
    TextView textNewstitle;
  }

  protected class InitTask extends AsyncTask<Context, Integer, String> {
    @Override
    protected String doInBackground(Context... params) {
      // getView uses this inflater, and it is set here before onPostExecute creates the adapter.
      inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // download XML data
      if ( ! downloadXML(recordStart, recordCount) ) {
        // onPostExecute tells failure from success by comparing this exact string.
        return "XMLERROR";
      }
      return "COMPLETE";
      
    }
    
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }
    
    @Override
    protected void onCancelled() {
      super.onCancelled();
    }
    
    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      
      // After the dialog the method goes on, and because a failed download leaves lastCount at 0
      // the no-record layout is shown.
      if ( result.equals("XMLERROR") ) {
        Dialog.connectionFailed(activity);
      }

      findViewById(R.id.layoutLoading).setVisibility(View.GONE);
      if ( lastCount == 0 ) { 
        findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
      } else {
        ListView list = findViewById(android.R.id.list);
        list.setVisibility(View.VISIBLE);
        
        // The Integer items only give the wrapped ArrayAdapter its row count (0..lastCount-1); the
        // row text comes from the m* lists in getView.
        ArrayList<Integer> items = new ArrayList<Integer>();
        
        if (lastCount > 0) {
          appendRecord();
          for (int i=0; i<lastCount; i++) {
            items.add(i);
          }          
        }
        
        setListAdapter(new ListAdapter(items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the loaded records are ignored, so the extra row after the news rows
            // opens nothing.
            if (position < mSno.size()) {
              final Intent intent = new Intent(MarketNewsList.this, WebViewer.class);
              final Bundle bundle = new Bundle();
              bundle.putString("title", mNewstitle.get(position));
              bundle.putString("link", mLink.get(position));
              intent.putExtras(bundle);
              MarketNewsList.this.startActivity(intent);
            }
          }
        });
      
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onChangeLocale() {
    super.onChangeLocale();
    
    setContentView(R.layout.newslist);
    
    TopBar.add(this, "NewsList", Language.MyLocalizedString(this, R.string.Gamway_MarketNews));
    
    activity = this;
    // a language change loads the list again from its first page
    recordStart = 0;
    // Clearing the lists keeps the reloaded first page from being appended after entries in the
    // previous language.
    for (ArrayList<String> m : Arrays.asList(mSno, mNewsdate, mNewstitle, mLink))
      m.clear();
    // A new task is made each time because an AsyncTask instance can run only once.
    initTask = new InitTask();
    initTask.execute(this);
    
  }
  
  @Override
  public void onDestroy() {
    this.setListAdapter(null);
    super.onDestroy();
  }
  
  /*
   * download XML data
   */
  public boolean downloadXML(int start, int count) {
    
    DocumentBuilder db;
    boolean ret=true;
    
    // Reset first, so any exception below leaves lastCount at 0.
    lastCount = 0;
    try {
      
      // The start and count parameters select the page, e.g. start=20 and count=20 ask for records
      // 21 to 40; lang follows the current app language.
      final URL url = new URL("http://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/marketnews_search.php?lang=" + Language.getLang(this) + "&os=android" + "&start=" + start + "&count=" + count);
      db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      final Document doc;
      // try-with-resources closes the stream as soon as parsing ends.
      try (InputStream in = url.openStream()) {
        doc = db.parse(new InputSource(in));
      }
        doc.getDocumentElement().normalize();
    
        // get <result>
        final NodeList resultList = doc.getElementsByTagName("result");
        int len = resultList.getLength();
        // A last page may hold fewer than recordCount results, which the pending row checks.
        lastCount = len;
        
        dSno = new String[len];
        dNewsdate = new String[len];
        dNewstitle = new String[len];
        dLink = new String[len];
        
        // looping the resultList
        for (int s=0; s<len; s++) {
        
          final Node resultListItem = resultList.item(s);
            
          // get each node in <result>
          final NodeList resultListItems = resultListItem.getChildNodes();
          // Children are matched by name without regard to case, and any other child is ignored,
          // so an unknown element does nothing.
          for (int i=0; i<resultListItems.getLength(); i++) {

            final Node childNode = resultListItems.item(i);
            final String nodeName = childNode.getNodeName();
            if (!childNode.hasChildNodes()) continue; // an empty element is a field the feed left out
              
            if (nodeName.equalsIgnoreCase("sno")) {
              // The element's first child holds its text, which is trimmed before storing.
              dSno[s] = childNode.getFirstChild().getNodeValue().trim();
            } else if (nodeName.equalsIgnoreCase("newsdate")) {
              dNewsdate[s] = childNode.getFirstChild().getNodeValue().trim();
            } else if (nodeName.equalsIgnoreCase("newstitle")) {
              dNewstitle[s] = childNode.getFirstChild().getNodeValue().trim();
            } else if (nodeName.equalsIgnoreCase("link")) {
              dLink[s] = childNode.getFirstChild().getNodeValue().trim();
            }
          }
        }

    } catch (final Exception e) {
      // Any failure (URL, network, parser) gives false with lastCount 0, so appendRecord, which
      // loops only to lastCount, uses none of the partly filled arrays.
      ret = false;
      lastCount = 0;
      System.out.println("XML Pasing Excpetion = " + e);
    }
    
    return ret;
  }
  
  public void appendRecord() {
    // Missing fields become "" for sno and date and "--" for title and link, so all four lists
    // grow by the same amount.
    for (int i=0; i<lastCount; i++) {
      
      if (dSno[i] != null) {
        mSno.add(dSno[i]);
      } else {
        mSno.add("");
      }
      
      if (dNewsdate[i] != null) {
        mNewsdate.add(dNewsdate[i]);
      } else {
        mNewsdate.add("");
      }
      
      if (dNewstitle[i] != null) {
        mNewstitle.add(dNewstitle[i]);
      } else {
        mNewstitle.add("--");
      }
      
      if (dLink[i] != null) {
        mLink.add(dLink[i]);
      } else {
        mLink.add("--");
      }
      
    }
    
    // E.g. recordStart 20 plus a full page of 20 gives 40 for the next request.
    recordStart = recordStart + lastCount;

    // The staging arrays are dropped; the next downloadXML allocates new ones.
    dSno = null;
    dNewsdate = null;
    dNewstitle = null;
    dLink = null;
  }

  
  /**
   * Wraps an ArrayAdapter of row indices; positions within it are drawn from the m* lists, and any
   * position after them goes to EndlessAdapter.
   */
  class ListAdapter extends EndlessAdapter {

    ListAdapter(ArrayList<Integer> list) {
      super(new ArrayAdapter<Integer>(MarketNewsList.this, R.layout.newslistitem, R.id.textTitle, list));
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
      View row = getLayoutInflater().inflate(R.layout.newslistitem, null);
      row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
      // The loading indicator appears only when the last page was full (20 records); a shorter
      // page means the feed has no more.
      if (lastCount == recordCount) {
        row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
      }
      return(row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Only positions below the wrapped count are news rows; the position after them is left to
      // the superclass.
      if (position<getWrappedAdapter().getCount()) {
        
        View theView = convertView;
            
        ViewHolder holder;
            
        if (theView == null) {
          // inflater was set in InitTask.doInBackground before this adapter existed.
          theView = inflater.inflate(R.layout.newslistitem, null);
              
          holder = new ViewHolder();
          holder.textNewsdate = theView.findViewById(R.id.textNewsdate);
          holder.textNewstitle = theView.findViewById(R.id.textNewstitle);
              
          theView.setTag(holder);
              
        } else {
          holder = (ViewHolder) theView.getTag();
        }
        
        // adjust font size
        holder.textNewsdate.setText(mNewsdate.get(position));
        holder.textNewstitle.setText(mNewstitle.get(position));
        Utils.adjustTextWidth(holder.textNewstitle, 200.0f);
            
        return theView;
      } else {
        return super.getView(position, convertView, parent);
      }
    }

    @Override
    protected boolean cacheInBackground() {
      // Success is judged by lastCount alone, which is 0 both on a download failure and on an
      // empty page.
      downloadXML(recordStart, recordCount);
      if (lastCount > 0) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    protected void appendCachedData() {
      if (lastCount > 0) {
        ArrayAdapter<Integer> adp = (ArrayAdapter<Integer>) getWrappedAdapter();
        // appendRecord must run before the indices are added, so the m* lists already hold every
        // row getView will be asked for.
        appendRecord();
        final int startSize = adp.getCount();
        for (int i=0; i<lastCount; i++) {
          // Indices continue from the current count, e.g. 20 rows plus a page of 20 adds 20 to 39.
          adp.add(startSize+i);
        }
      }    
    }
  }
}
