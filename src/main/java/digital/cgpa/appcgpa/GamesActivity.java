/*
 * Lists the available games as cards and routes a tap to the matching screen, passing along the
 * uid received from the launcher. The list is built once in onCreate and handed to GameAdapter,
 * which binds each Game to an item_game card and attaches its click handler. Only the card named
 * Number Series opens a screen; any other card shows a coming-soon toast.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GamesActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private GameAdapter adapter;
    private List<Game> gameList;
    private String userUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);

        // Kept only to forward to the Number Series screen; this activity makes no requests
        // itself.
        userUid = getIntent().getStringExtra("uid");

        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.gamesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        gameList = new ArrayList<>();
        // Each entry holds a display name, an icon and a background drawable; a background of 0
        // would hide both the background image and the overlay.
        gameList.add(new Game("Number Series", R.drawable.ic_math_series, R.drawable.numberseries));
        gameList.add(new Game("Word Hunt", R.drawable.ic_word, R.drawable.wordhunt));


        adapter = new GameAdapter(gameList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Plain holder of the three values the adapter binds, set once by the constructor.
     */
    class Game {
        String name;
        int iconResId;
        int backgroundResId;

        Game(String name, int iconResId, int backgroundResId) {
            this.name = name;
            this.iconResId = iconResId;
            this.backgroundResId = backgroundResId;
        }
    }

    /**
     * An inner class, so its click handlers can read userUid and call startActivity on the
     * enclosing activity.
     */
    class GameAdapter extends RecyclerView.Adapter<GameAdapter.GameViewHolder> {

        List<Game> games;

        GameAdapter(List<Game> games) {
            this.games = games;
        }

        @Override
        public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_game, parent, false);
            return new GameViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GameViewHolder holder, int position) {
            Game game = games.get(position);
            holder.gameName.setText(game.name);
            holder.gameIcon.setImageResource(game.iconResId);

            // Both branches set visibility because view holders are recycled; a card reused from a
            // row that had a background would otherwise keep showing it.
            if (game.backgroundResId != 0) {
                holder.backgroundImage.setImageResource(game.backgroundResId);
                holder.backgroundImage.setVisibility(View.VISIBLE);
                holder.overlayView.setVisibility(View.VISIBLE);
            } else {
                holder.backgroundImage.setVisibility(View.GONE);
                holder.overlayView.setVisibility(View.GONE);
            }

            holder.cardView.setOnClickListener(v -> {
                // Routing is by exact display name, so renaming the entry in onCreate means this
                // string must change too.
                if (game.name.equals("Number Series")) {
                    Intent intent = new Intent(GamesActivity.this, GameMathSeriesActivity.class);
                    intent.putExtra("uid", userUid);
                    startActivity(intent);
                } else {
                    Toast.makeText(GamesActivity.this, game.name + " coming soon!", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return games.size();
        }

        /**
         * Looks up the card's child views once per holder, so binding does not repeat the
         * findViewById calls.
         */
        class GameViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView gameIcon;
            ImageView backgroundImage;
            View overlayView;
            TextView gameName;

            GameViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.gameCard);
                gameIcon = itemView.findViewById(R.id.gameIcon);
                backgroundImage = itemView.findViewById(R.id.backgroundImage);
                overlayView = itemView.findViewById(R.id.overlayView);
                gameName = itemView.findViewById(R.id.gameName);
            }
        }
    }
}
